/*
 * Starts an in-memory LDAP directory, writes its address into the grid's ldap.properties, and
 * starts a grid with authentication on, whose members use a service account from that directory.
 * The client is then set up through the config helper and a Spring context with multi-user pools,
 * and it creates a disk store and the path /sec/data holding one entry. Tests save and remove
 * roles, groups and privileges through the master's config service and push them to the grid with
 * syncRegionPermission. They check the effect through authenticated views of the same pool, where
 * refusals arrive as ServerOperationException wrapping a GemFire security exception. One test
 * swaps in a second directory and restores the first in a finally block.
 */
package com.draledor.adf.grid.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.LauncherConfigure;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.grid.auth.AuthKeyConstants.GridPermission;
import com.draledor.adf.grid.auth.AuthKeyConstants.Operations;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.master.domain.GridPrivileges;
import com.draledor.adf.grid.master.domain.ObjectsGroup;
import com.draledor.adf.grid.master.domain.RegionColumnMask;
import com.draledor.adf.grid.master.domain.RegionColumnPrivileges;
import com.draledor.adf.grid.master.domain.RegionPrivileges;
import com.draledor.adf.grid.master.domain.RemoteServicePrivileges;
import com.draledor.adf.grid.master.domain.UserRoles;
import com.draledor.adf.grid.master.function.HostAuthenticateRemoteService;
import com.draledor.adf.grid.security.manager.ColumnPrivilegeServiceImpl;
import com.draledor.adf.grid.security.manager.SearchAvailableRegionPathRService;
import com.draledor.adf.grid.security.manager.SecurityConfigServiceImpl;
import com.draledor.adf.grid.security.manager.SecurityRemoteService;
import com.draledor.adf.grid.security.manager.VerifyGridAccessControlRService;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.ldap.service.HotModifyLdapService;
import com.draledor.adf.grid.support.management.DiskRequest;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.SpringBeanUtils;
import com.google.common.collect.Sets;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionService;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.client.ServerOperationException;
import com.gemstone.gemfire.security.AuthenticationFailedException;
import com.gemstone.gemfire.security.NotAuthorizedException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The master grid with security on (security.grid.authenticate.enabled): its users are in an
 * in-memory LDAP directory (adfadmin in adf-admins, the group local-role-mapping.xml maps to
 * _SU_ADMIN_; bob in readers), its members and this client connect with the service account
 * adfadmin, and bob works through an authenticated view of the client's pool.
 */
public class SecurityTest {

	/**
	 * Kept for the whole class; a test that switches directories writes this one's port back
	 * before it ends.
	 */
	static InMemoryDirectoryServer ldap;
	static TestGrid grid;
	static ADFService adf;
	static Pool pool;

	@BeforeClass
	public static void startGrid() throws Exception {
		// Users are given as user, password, group triples.
		ldap = directory("adfadmin", "admin-pw", "adf-admins", "bob", "bob-pw", "readers");
		grid = new TestGrid();
		grid.setting("security.grid.authenticate.enabled", "true");
		// The members connect with this account, so it must exist in the directory.
		grid.setting("security-service-account-username", "adfadmin");
		grid.setting("security-service-account-password", "admin-pw");
		// Must be written before startGrid so the members read the directory's port.
		writeLdapSettings(ldap.getListenPort());
		grid.startGrid();

		// CurationLauncher.connect(), with pools that authenticate each user and the service account
		ADFConfigHelper.initConfig("env.properties");
		ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, grid.locators());
		// Multi-user mode on the pool is what GemFire requires for the authenticated views that
		// regionAs creates.
		ADFConfigHelper.setProperty("client.multiple.user.enabled", "true");
		ADFConfigHelper.setProperty("security-service-account-username", "adfadmin");
		ADFConfigHelper.setProperty("security-service-account-password", "admin-pw");
		SpringBeanUtils.initContext(LauncherConfigure.class);
		adf = ADFContext.getBean(ADFService.class);
		assertTrue(GridUtils.connect());
		pool = GridUtils.getGemFirePool("adf-grid");

		IUserRegionService paths = IBiz.lookup(IUserRegionService.class);
		DiskRequest disk = new DiskRequest();
		disk.setName("secd");
		assertTrue(paths.createDisk(pool, disk).isSuccess());
		assertTrue(paths.createPath(pool, new PathRequest("/sec/data", "secd")).isSuccess());
		GridUtils.addLocalPath("adf-grid", "/sec/data");
		// The entry k1 that the read checks look for.
		adf.onPath("/sec/data").put("k1", "{\"v\":1}");
	}

	@AfterClass
	public static void stopGrid() {
		if (grid != null) {
			grid.close();
		}
		if (ldap != null) {
			ldap.shutDown(true);
		}
	}

	@Test
	public void aUserIsAuthenticatedAgainstTheDirectoryAndAWrongPasswordRefused() {
		// The admin account, in the group that is mapped to the admin role, can read.
		assertNotNull(regionAs("adfadmin", "admin-pw", "/sec/data").get("k1"));
		try {
			regionAs("bob", "wrong", "/sec/data").get("k1");
			fail("a wrong password is refused");
		} catch (ServerOperationException e) {
			assertTrue(e.toString(), e.getCause() instanceof AuthenticationFailedException);
		}
		try {
			// Empty credentials fail authentication rather than authorization.
			regionAs("", "", "/sec/data").get("k1");
			fail("a client with neither an account nor roles is refused");
		} catch (ServerOperationException e) {
			assertTrue(e.toString(), e.getCause() instanceof AuthenticationFailedException);
		}
	}

	@Test
	public void aReadRoleReadsAndWritesOnceWriteIsGrantedAndSynced() {
		// The role, its mapping to the LDAP group readers and a read privilege are saved on the
		// master; they reach the grid only after syncRegionPermission.
		SecurityConfigServiceImpl config = IBiz.remote(SecurityConfigServiceImpl.class).onServer(pool);
		assertTrue(config.saveUserRoles(role("r-readers", "readers-role")));
		assertTrue(config.saveUserRoleGroup("r-readers", "readers"));
		assertTrue(config.saveRegionPrivileges(privilege("/sec/data", "r-readers", Operations.OPERATION_R)));
		SecurityRemoteService sync = IBiz.remote(SecurityRemoteService.class).onServer(pool);
		sync.syncRegionPermission("/sec/data");

		// The same view is reused after each sync, so changes must apply to a user who is already
		// authenticated.
		Region<String, Object> bob = regionAs("bob", "bob-pw", "/sec/data");
		assertNotNull(bob.get("k1"));
		try {
			bob.put("k2", "{\"v\":2}");
			fail("bob may only read /sec/data");
		} catch (ServerOperationException e) {
			assertTrue(e.toString(), e.getCause() instanceof NotAuthorizedException);
		}

		// Saving W adds to the stored R privilege rather than replacing it; the later removal of
		// both keys succeeds.
		assertTrue(config.saveRegionPrivileges(privilege("/sec/data", "r-readers", Operations.OPERATION_W)));
		sync.syncRegionPermission("/sec/data");
		bob.put("k2", "{\"v\":2}");
		// Read back through the service account to confirm the write landed.
		assertNotNull(adf.onPath("/sec/data").get("k2"));

		// the path's last privilege removed on the master: the sync takes it from the grid as well
		assertTrue(config.removeRegionPrivileges(privilege("/sec/data", "r-readers", Operations.OPERATION_W).genarateKey()));
		assertTrue(config.removeRegionPrivileges(privilege("/sec/data", "r-readers", Operations.OPERATION_R).genarateKey()));
		sync.syncRegionPermission("/sec/data");
		try {
			bob.get("k1");
			fail("bob has no privilege left on /sec/data");
		} catch (ServerOperationException e) {
			assertTrue(e.toString(), e.getCause() instanceof NotAuthorizedException);
		}
	}

	@Test
	public void rolesGroupsAndPrivilegesAreKeptOnTheMaster() {
		SecurityConfigServiceImpl config = IBiz.remote(SecurityConfigServiceImpl.class).onServer(pool);
		assertTrue(config.saveUserRoles(role("r-crud", "crud-role")));
		// A second role id with the same role name is refused.
		assertFalse("role names are unique", config.saveUserRoles(role("r-crud2", "crud-role")));
		assertEquals("crud-role", ((UserRoles) config.getUserRolesByRoleId("r-crud")).getRoleName());
		assertTrue(config.saveUserRoleGroup("r-crud", "crud-group"));
		assertEquals(Collections.singleton("crud-role"), config.findUserRolesByAdGroup("crud-group"));

		ObjectsGroup group = new ObjectsGroup();
		group.setGroupId("g-crud");
		group.setGroupName("crud objects");
		assertTrue(config.saveObjectGroup(group));
		assertEquals("g-crud", ((ObjectsGroup) config.getExistGroupName("crud objects")).getGroupId());

		// This local hides the static grid field for the rest of the method.
		GridPrivileges grid = new GridPrivileges();
		grid.setGridId("adf-grid");
		grid.setRoleId("r-crud");
		grid.setPermission(GridPermission.DEPENDS_ON);
		grid.setOperation(Operations.OPERATION_R);
		assertTrue(config.saveGridPrivileges(grid));
		assertEquals(1, config.listGridPrivileges("adf-grid", "r-crud").size());

		RegionPrivileges path = privilege("/sec/crud", "r-crud", Operations.OPERATION_R);
		assertTrue(config.saveRegionPrivileges(path));
		assertEquals(1, config.listRegionPrivileges("/sec/crud", "r-crud").size());

		RemoteServicePrivileges service = new RemoteServicePrivileges();
		service.setGridId("adf-grid");
		service.setServiceName("RegionInfoService");
		service.setRoleId("r-crud");
		service.setPermission(GridPermission.ALLOW);
		assertTrue(config.saveRemoteServicePrivileges(service));
		assertEquals(1, config.listRemoteServicePrivileges("adf-grid", "RegionInfoService", "r-crud").size());

		RegionColumnMask mask = mask();
		assertTrue(config.saveRegionColumnMask(mask));
		RegionColumnPrivileges column = column("r-crud");
		assertTrue(config.saveRegionColumnPrivilege(column));
		assertEquals(1, config.listRegionColumnPrivileges("/sec/crud", "adf-grid").size());

		// Each item is removed by the key generated from its fields, dependents before what they
		// refer to; afterwards every lookup is empty or null.
		assertTrue(config.removeRegionColumnPrivilege(column.genarateKey()));
		assertTrue(config.removeRegionColumnMask(mask.genarateKey()));
		assertTrue(config.removeRemoteServicePrivileges(service.genarateKey()));
		assertTrue(config.removeRegionPrivileges(path.genarateKey()));
		assertTrue(config.removeGridPrivileges(grid.genarateKey()));
		assertTrue(config.removeObjectGroup("g-crud"));
		assertTrue(config.removeUserRoles("r-crud"));
		assertEquals(0, config.listRegionColumnPrivileges("/sec/crud", "adf-grid").size());
		assertEquals(0, config.listRemoteServicePrivileges("adf-grid", "RegionInfoService", "r-crud").size());
		assertEquals(0, config.listRegionPrivileges("/sec/crud", "r-crud").size());
		assertEquals(0, config.listGridPrivileges("adf-grid", "r-crud").size());
		assertNull(config.getExistGroupName("crud objects"));
		assertNull(config.getUserRolesByRoleId("r-crud"));
	}

	@Test
	public void theGridAnswersWhatARoleMayDo() {
		SecurityConfigServiceImpl config = IBiz.remote(SecurityConfigServiceImpl.class).onServer(pool);
		assertTrue(config.saveUserRoles(role("r-answer", "answer-role")));
		assertTrue(config.saveRegionPrivileges(privilege("/sec/answer", "r-answer", Operations.OPERATION_R)));
		// This local also hides the static grid field.
		SecurityRemoteService grid = IBiz.remote(SecurityRemoteService.class).onServer(pool);
		grid.syncRegionPermission("/sec/answer");
		Set<String> roles = Sets.newHashSet("answer-role");

		SearchAvailableRegionPathRService search = IBiz.remote(SearchAvailableRegionPathRService.class).onServer(pool);
		// Of the two paths, only /sec/answer has a privilege for the role, so the answer maps that
		// path alone to the operation's name.
		Map<String, String> available = search.availableRegion(Sets.newHashSet("/sec/answer", "/sec/other"), roles);
		assertEquals(Collections.singletonMap("/sec/answer", Operations.OPERATION_R.name()), available);

		VerifyGridAccessControlRService verify = IBiz.remote(VerifyGridAccessControlRService.class).onServer(pool);
		assertTrue(verify.verifyRegion(roles, "/sec/answer", Operations.OPERATION_R).contains("successful"));
		assertTrue(verify.verifyRegion(roles, "/sec/answer", Operations.OPERATION_W).contains("unsuccessful"));

		// Saves the column privilege and its mask for the role answer-role through the grid
		// service in one call.
		grid.saveColumnPermission(column("r-answer"), mask(), "answer-role", false);
		ColumnPrivilegeServiceImpl columns = IBiz.remote(ColumnPrivilegeServiceImpl.class).onServer(pool);
		Map<String, Map<String, String>> masks = columns.getRegionPermissionMap("/sec/answer", roles);
		// Each column maps to a map of its mask's properties; card gets the partial type set in
		// mask().
		assertEquals("partial", masks.get("card").get("MASK_TYPE"));
	}

	@Test
	public void theMasterAuthenticatesAndReloadsItsDirectory() throws Exception {
		HostAuthenticateRemoteService host = IBiz.remote(HostAuthenticateRemoteService.class).onServer(pool);
		assertTrue(host.authenticate("bob", "bob-pw"));
		try {
			host.authenticate("bob", "wrong");
			fail("a wrong password is refused");
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("Wrong username or password"));
		}
		assertTrue(host.getUserRolesByUsername("adfadmin").contains("_SU_ADMIN_"));
		assertEquals(Collections.singleton("readers"), host.getUserGroupsByUsername("bob"));

		// a second directory, which also knows carol, replaces the first one
		InMemoryDirectoryServer second = directory("adfadmin", "admin-pw", "adf-admins", "bob", "bob-pw", "readers",
				"carol", "carol-pw", "readers");
		try {
			// Points ldap.properties at the second directory and reloads the master's LDAP
			// settings. The finally block restores the first directory even if the check fails,
			// then shuts the second one down.
			writeLdapSettings(second.getListenPort());
			IBiz.remote(HotModifyLdapService.class).onServer(pool).reLoadLdap();
			assertTrue(host.authenticate("carol", "carol-pw"));
		} finally {
			writeLdapSettings(ldap.getListenPort());
			IBiz.remote(HotModifyLdapService.class).onServer(pool).reLoadLdap();
			second.shutDown(true);
		}
	}

	static UserRoles role(String roleId, String roleName) {
		UserRoles role = new UserRoles();
		role.setRoleId(roleId);
		role.setRoleName(roleName);
		return role;
	}

	/**
	 * An ALLOW privilege for one operation on one path of grid adf-grid. Building it again with
	 * the same arguments yields the key that removeRegionPrivileges is given.
	 */
	static RegionPrivileges privilege(String path, String roleId, Operations operation) {
		RegionPrivileges p = new RegionPrivileges();
		p.setGridId("adf-grid");
		p.setRegionPath(path);
		p.setRoleId(roleId);
		p.setPermission(GridPermission.ALLOW);
		p.setOperation(operation);
		return p;
	}

	/**
	 * A single mask definition, which column() refers to by the id card-mask.
	 */
	static RegionColumnMask mask() {
		RegionColumnMask mask = new RegionColumnMask();
		mask.setMaskName("card-mask");
		mask.setMaskType("partial");
		mask.setMaskLength("4");
		mask.setStarLength("12");
		return mask;
	}

	static RegionColumnPrivileges column(String roleId) {
		RegionColumnPrivileges column = new RegionColumnPrivileges();
		column.setGridId("adf-grid");
		// r-crud gets /sec/crud and any other role gets /sec/answer, matching the two tests that
		// call this.
		column.setRegionPath(roleId.equals("r-crud") ? "/sec/crud" : "/sec/answer");
		column.setRoleId(roleId);
		column.setColumnName("card");
		column.setColumnMaskId("card-mask");
		column.setPermission(GridPermission.ALLOW);
		column.setOperation(Operations.OPERATION_M);
		return column;
	}

	/** The path as the user sees it, through an authenticated view of the client's pool. */
	static Region<String, Object> regionAs(String user, String password, String path) {
		Properties credentials = new Properties();
		// Uses the same property names as the service account settings; the tests catch refusals
		// from both this call and the get that follows.
		credentials.setProperty("security-service-account-username", user);
		credentials.setProperty("security-service-account-password", password);
		RegionService view = ClientCacheFactory.getAnyInstance().createAuthenticatedView(credentials, pool.getName());
		return view.getRegion(path);
	}

	/** An in-memory LDAP directory of users (user, password, group) as ldap.properties lays it out. */
	static InMemoryDirectoryServer directory(String... userPasswordGroup) throws Exception {
		// Base dc=adf,dc=local with an extra bind account. Port 0 takes a free loopback port,
		// which callers read back through getListenPort.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=adf,dc=local");
		config.addAdditionalBindCredentials("cn=admin,dc=adf,dc=local", "secret");
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=adf,dc=local", "objectClass: top", "objectClass: domain", "dc: adf");
		server.add("dn: ou=users,dc=adf,dc=local", "objectClass: top", "objectClass: organizationalUnit", "ou: users");
		server.add("dn: ou=groups,dc=adf,dc=local", "objectClass: top", "objectClass: organizationalUnit", "ou: groups");
		// Steps three at a time, so the argument count must be a multiple of three.
		for (int i = 0; i < userPasswordGroup.length; i += 3) {
			String dn = "uid=" + userPasswordGroup[i] + ",ou=users,dc=adf,dc=local";
			server.add("dn: " + dn, "objectClass: top", "objectClass: person", "objectClass: inetOrgPerson",
					"uid: " + userPasswordGroup[i], "cn: " + userPasswordGroup[i], "sn: " + userPasswordGroup[i],
					"userPassword: " + userPasswordGroup[i + 1]);
			String group = "cn=" + userPasswordGroup[i + 2] + ",ou=groups,dc=adf,dc=local";
			// The first member creates the group and later members are added to it, so users
			// sharing readers share one group entry.
			if (server.getEntry(group) == null) {
				server.add("dn: " + group, "objectClass: top", "objectClass: groupOfNames",
						"cn: " + userPasswordGroup[i + 2], "member: " + dn);
			} else {
				server.modify("dn: " + group, "changetype: modify", "add: member", "member: " + dn);
			}
		}
		server.startListening();
		return server;
	}

	/** ldap.properties in the grid's directory, which comes first on its members' classpath. */
	static void writeLdapSettings(int port) throws Exception {
		Properties props = new Properties();
		// Starts from the ldap.properties on the test's classpath and replaces only ldap.url.
		try (InputStream in = SecurityTest.class.getResourceAsStream("/ldap.properties")) {
			props.load(in);
		}
		props.setProperty("ldap.url", "ldap://127.0.0.1:" + port);
		// Written to the grid's directory, where the members read it at start and on reLoadLdap.
		try (OutputStream out = new FileOutputStream(new File(grid.home, "ldap.properties"))) {
			props.store(out, "test directory");
		}
	}
}
