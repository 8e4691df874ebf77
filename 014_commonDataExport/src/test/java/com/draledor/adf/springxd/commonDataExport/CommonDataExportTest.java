package com.draledor.adf.springxd.commonDataExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.ClassPathResource;

import com.draledor.adf.LauncherConfigure;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.management.DiskRequest;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.SpringBeanUtils;
import com.obbenix.gemfire.cache.client.Pool;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The commonDataExport job as the Spring XD container runs it: config/commonDataExport.xml with the
 * options of exportMetadata as properties, its job started with a JobLauncher, reading a path of a
 * grid started with TestGrid through the remote service adf.data.ingestion.region.out.rs.
 */
public class CommonDataExportTest {

	static TestGrid grid;
	static ADFService adf;
	static InMemoryDirectoryServer ldap;
	static GenericXmlApplicationContext container;
	static File out;

	@BeforeClass
	public static void startGrid() throws Exception {
		grid = new TestGrid().startGrid();
		ADFConfigHelper.initConfig("env.properties");
		ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, grid.locators());
		SpringBeanUtils.initContext(LauncherConfigure.class);
		adf = ADFContext.getBean(ADFService.class);
		assertTrue(GridUtils.connect());
		Pool pool = GridUtils.getGemFirePool("adf-grid");
		DiskRequest disk = new DiskRequest();
		disk.setName("exportd");
		IUserRegionService srv = IBiz.lookup(IUserRegionService.class);
		assertTrue(srv.createDisk(pool, disk).isSuccess());
		assertTrue(srv.createPath(pool, new PathRequest("/xd/export", "exportd")).isSuccess());
		GridUtils.addLocalPath("adf-grid", "/xd/export");
		adf.onPath("/xd/export").put("k1", "{\"id\":\"1\",\"name\":\"a\"}");
		adf.onPath("/xd/export").put("k2", "{\"id\":\"2\",\"name\":\"b\"}");

		// the directory the reader's login is checked against
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=adf,dc=local");
		cfg.addAdditionalBindCredentials("cn=admin,dc=adf,dc=local", "secret");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", TestGrid.freePort()));
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.add("dn: dc=adf,dc=local", "objectClass: domain", "dc: adf");
		ldap.add("dn: ou=users,dc=adf,dc=local", "objectClass: organizationalUnit", "ou: users");
		ldap.add("dn: ou=groups,dc=adf,dc=local", "objectClass: organizationalUnit", "ou: groups");
		ldap.add("dn: uid=xd,ou=users,dc=adf,dc=local", "objectClass: inetOrgPerson", "uid: xd", "cn: xd", "sn: xd",
				"userPassword: xdpw");
		ldap.startListening();

		// the container's own beans; each module is a child of it
		container = new GenericXmlApplicationContext();
		Properties p = new Properties();
		p.setProperty("ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort());
		container.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("container", p));
		ADFContext.addChild(container);
		container.load(new ClassPathResource("xd-container.xml"));
		container.refresh();
		out = Files.createTempDirectory("xd-export").toFile();
	}

	@AfterClass
	public static void stopGrid() {
		if (container != null) {
			container.close();
		}
		if (ldap != null) {
			ldap.shutDown(true);
		}
		if (grid != null) {
			grid.close();
		}
	}

	/** Loads the module with the options as properties and runs its job, as the container does. */
	static JobExecution runModule(Properties options) throws Exception {
		Properties all = new Properties();
		for (String line : IOUtils.readLines(new ClassPathResource("config/commonDataExport.properties").getInputStream(), "UTF-8")) {
			if (line.startsWith("options_class=")) {
				// the defaults of the options class, as its getters give them
				Object meta = Class.forName(line.substring("options_class=".length())).newInstance();
				for (java.beans.PropertyDescriptor d : java.beans.Introspector.getBeanInfo(meta.getClass()).getPropertyDescriptors()) {
					if (d.getReadMethod() != null && d.getWriteMethod() != null) {
						all.setProperty(d.getName(), String.valueOf(d.getReadMethod().invoke(meta)));
					}
				}
			}
		}
		all.putAll(options);
		try (GenericXmlApplicationContext module = new GenericXmlApplicationContext()) {
			module.setParent(container);
			module.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("options", all));
			org.springframework.context.support.PropertySourcesPlaceholderConfigurer placeholders = new org.springframework.context.support.PropertySourcesPlaceholderConfigurer();
			placeholders.setEnvironment(module.getEnvironment());
			module.addBeanFactoryPostProcessor(placeholders);
			module.load(new ClassPathResource("config/commonDataExport.xml"));
			module.refresh();
			JobLauncher launcher = module.getBean(JobLauncher.class);
			return launcher.run(module.getBean("job", Job.class),
					new JobParametersBuilder().addLong("run", System.nanoTime()).toJobParameters());
		}
	}

	static Properties options(String path, String fileName) {
		Properties o = new Properties();
		o.setProperty("namingServer", grid.locators());
		o.setProperty("grid", "adf-grid");
		o.setProperty("regionName", path);
		o.setProperty("filePath", out.getPath());
		o.setProperty("fileName", fileName);
		o.setProperty("fileNameDateFormat", "");
		o.setProperty("sequenceColumns", "id,name");
		o.setProperty("delimiter", "|");
		o.setProperty("customizeHeader", "");
		o.setProperty("customizeFooter", "otcProductInterfaceFooter");
		o.setProperty("gridUserName", "xd");
		o.setProperty("gridPassword", "xdpw");
		o.setProperty("maxReadWaitTime", "500");
		return o;
	}

	@Test
	public void exportsAPathWithHeaderAndFooter() throws Exception {
		JobExecution run = runModule(options("/xd/export", "all"));
		assertEquals(BatchStatus.COMPLETED, run.getStatus());
		List<String> lines = FileUtils.readLines(new File(out, "all.txt"), "UTF-8");
		assertEquals(lines.toString(), "id|name", lines.get(0));
		assertEquals(lines.toString(), Arrays.asList("1|a", "2|b"), lines.subList(1, 3).stream().sorted().collect(java.util.stream.Collectors.toList()));
		assertTrue(lines.toString(), lines.get(3).startsWith("TRLR,") && lines.get(3).endsWith(",2,1"));
	}

	@Test
	public void deltaExportTakesRowsChangedSinceTheDeltaTime() throws Exception {
		Properties o = options("/xd/export", "delta");
		o.setProperty("delta", "true");
		// one day ago: both rows were written since
		o.setProperty("deltaTime", "????/??/-1/??/??/??/???");
		assertEquals(BatchStatus.COMPLETED, runModule(o).getStatus());
		assertEquals(4, FileUtils.readLines(new File(out, "delta.txt"), "UTF-8").size());
		// now: no row was written since
		o.setProperty("fileName", "none");
		o.setProperty("deltaTime", "");
		assertEquals(BatchStatus.COMPLETED, runModule(o).getStatus());
		List<String> lines = FileUtils.readLines(new File(out, "none.txt"), "UTF-8");
		assertEquals(lines.toString(), 1, lines.size());
		assertTrue(lines.get(0).endsWith(",0,1"));
	}

	@Test
	public void exportOfAMissingPathWritesNoRows() throws Exception {
		assertEquals(BatchStatus.COMPLETED, runModule(options("/xd/missing", "missing")).getStatus());
		List<String> lines = FileUtils.readLines(new File(out, "missing.txt"), "UTF-8");
		assertEquals(lines.toString(), 1, lines.size());
	}
}
