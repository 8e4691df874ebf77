package com.draledor.adf.commands;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import com.draledor.adf.LauncherConfigure;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.management.DiskRequest;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.SpringBeanUtils;
import com.gemstone.gemfire.cache.client.Pool;

/**
 * A grid for tests: a locator and data servers started as child JVMs through the program's own
 * Locator and DataStore mains, with the shipped adf.properties moved to free loopback ports and a
 * work directory of its own. The children's output goes to <work>/<name>.out.
 */
public class TestGrid implements AutoCloseable {

	public final File home;
	public final int locatorPort;
	private final List<Process> processes = new ArrayList<>();

	public final String gridName;
	public final int jmxPort;

	/** The master grid "adf-grid". */
	public TestGrid() throws IOException {
		this("adf-grid", null);
	}

	/** A grid of the given name; with a master, it registers with that grid's locator. */
	public TestGrid(String gridName, TestGrid master) throws IOException {
		this.gridName = gridName;
		home = Files.createTempDirectory("adf-grid").toFile();
		locatorPort = freePort();
		Properties props = new Properties();
		try (InputStream in = TestGrid.class.getResourceAsStream("/adf.properties")) {
			props.load(in);
		}
		String locators = "127.0.0.1[" + locatorPort + "]";
		props.setProperty("locators", locators);
		props.setProperty("system.gridname", gridName);
		props.setProperty("naming.server", master == null ? locators : master.locators());
		props.setProperty("as.master.grid", String.valueOf(master == null));
		if (master != null) {
			props.setProperty("distributed.system.id", "2");
		}
		props.setProperty("grid.status.thread.interval", "2");
		jmxPort = freePort();
		props.setProperty("jmx.manager.port", String.valueOf(jmxPort));
		props.setProperty("http.plugin.port", String.valueOf(freePort()));
		props.setProperty("gs.work", new File(home, "work").getPath());
		try (OutputStream out = new FileOutputStream(new File(home, "adf.properties"))) {
			props.store(out, "test grid");
		}
		// the client programs' settings (env.properties) name this grid's naming server
		Properties env = new Properties();
		env.setProperty("naming.server", props.getProperty("naming.server"));
		env.setProperty("system.gridname", gridName);
		try (OutputStream out = new FileOutputStream(new File(home, "env.properties"))) {
			env.store(out, "test grid clients");
		}
	}

	public String locators() {
		return "127.0.0.1[" + locatorPort + "]";
	}

	/** Starts the locator and one data server, and waits until the grid is registered with its master. */
	public TestGrid startGrid() throws Exception {
		start("locator", Locator.class.getName(), "Locator started with name", "-port", String.valueOf(locatorPort));
		start("datastore", DataStore.class.getName(), "DataStore started with name");
		waitFor("locator", "Register grid:");
		return this;
	}

	/** Connects this JVM as a client the way CurationLauncher.connect() does, with this grid's naming server. */
	public ADFService connect() {
		ADFConfigHelper.initConfig("env.properties");
		ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, locators());
		SpringBeanUtils.initContext(LauncherConfigure.class);
		ADFService adf = ADFContext.getBean(ADFService.class);
		if (!GridUtils.connect()) {
			throw new IllegalStateException("no connection to the grid of " + locators());
		}
		return adf;
	}

	/** Creates a disk store on this grid through IUserRegionService, after connect(); answers the grid's pool. */
	public Pool createDisk(String name) {
		Pool pool = GridUtils.getGemFirePool(gridName);
		DiskRequest disk = new DiskRequest();
		disk.setName(name);
		if (!IBiz.lookup(IUserRegionService.class).createDisk(pool, disk).isSuccess()) {
			throw new IllegalStateException("disk store " + name + " not created");
		}
		return pool;
	}

	/** Sets one of this grid's settings (its adf.properties) before it starts. */
	public void setting(String key, String value) throws IOException {
		File file = new File(home, "adf.properties");
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		props.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "test grid");
		}
	}

	/** A started SSH server on loopback that takes SCP copies into root: user adf, password secret. */
	public static SshServer scpServer(File root) throws IOException {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "adf".equals(user) && "secret".equals(password));
		sshd.setCommandFactory(new ScpCommandFactory());
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		return sshd;
	}

	/** Runs a main class in a child JVM to its end and returns its output. */
	public String run(String name, String mainClass, String... args) throws Exception {
		Process p = start(name, mainClass, "", args);
		p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS);
		return output(name);
	}

	public String output(String name) throws IOException {
		return FileUtils.readFileToString(new File(home, name + ".out"), "UTF-8");
	}

	public void waitFor(String name, String text) throws Exception {
		long end = System.currentTimeMillis() + 120_000;
		while (!output(name).contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException(name + " did not show " + text + ":\n" + output(name));
			}
			Thread.sleep(300);
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts a main class in a child JVM and waits until its output shows the given text. */
	public Process start(String name, String mainClass, String readyText, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("--add-opens");
		cmd.add("java.base/java.lang=ALL-UNNAMED");
		cmd.add("--add-opens");
		cmd.add("java.base/java.nio=ALL-UNNAMED");
		cmd.add("--add-exports");
		cmd.add("java.naming/com.sun.jndi.ldap=ALL-UNNAMED");
		cmd.add("-cp");
		cmd.add(home.getPath() + File.pathSeparator + classpath());
		cmd.add(mainClass);
		for (String a : args) {
			cmd.add(a);
		}
		File out = new File(home, name + ".out");
		Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true)
				.redirectOutput(out).start();
		processes.add(p);
		long end = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < end) {
			String text = out.exists() ? FileUtils.readFileToString(out, "UTF-8") : "";
			if (text.contains(readyText)) {
				return p;
			}
			if (!p.isAlive()) {
				throw new IllegalStateException(name + " ended:\n" + text);
			}
			Thread.sleep(300);
		}
		throw new IllegalStateException(name + " not ready in time:\n" + FileUtils.readFileToString(out, "UTF-8"));
	}

	private static String classpath() {
		String cp = System.getProperty("surefire.test.class.path");
		return cp != null ? cp : System.getProperty("java.class.path");
	}

	@Override
	public void close() {
		for (Process p : processes) {
			p.destroy();
		}
		for (Process p : processes) {
			try {
				if (!p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
					p.destroyForcibly();
				}
			} catch (InterruptedException e) {
				p.destroyForcibly();
			}
		}
	}
}
