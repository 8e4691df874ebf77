package com.draledor.adf.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.xd.rest.domain.ModuleDefinitionResource;

/**
 * The Spring XD deploy client against a stand-in of the XD admin server (below) on the address of
 * deploy.properties.
 */
public class XDTemplateImplTest {

	private static XdAdminStandIn xd;

	@BeforeClass
	public static void startXd() throws Exception {
		Properties props = new Properties();
		try (InputStream in = XDTemplateImplTest.class.getResourceAsStream("/deploy.properties")) {
			props.load(in);
		}
		xd = new XdAdminStandIn(URI.create(props.getProperty("xd.url")).getPort(), props.getProperty("xd.user"),
				props.getProperty("xd.password"));
		// the modules an XD server comes with
		xd.modules.put("job/triggerCeModule", new byte[0]);
	}

	@AfterClass
	public static void stopXd() {
		xd.server.stop(0);
	}

	@Test
	public void runsAJobStringAndReportsItsStatus() {
		XDTemplate template = new XDTemplateImpl();
		long id = template.runJob("job create --name adf-curation_OrderView --definition 'triggerCeModule "
				+ "--xml=generated/OrderView.xml --jar=adf-curation-logic.jar --partition=2' --deploy");

		assertTrue(id > 0);
		assertEquals("COMPLETED", template.getJobStatus(id));
		assertTrue(template.listeningJobStats(id));
		assertEquals("", template.getFailureInfo(id));
		Map<String, String> created = xd.form("POST /jobs/definitions");
		assertEquals("adf-curation_OrderView", created.get("name"));
		assertEquals("triggerCeModule --xml=generated/OrderView.xml --jar=adf-curation-logic.jar --partition=2",
				created.get("definition"));
		assertEquals("true", created.get("deploy"));
		assertEquals("adf-curation_OrderView", xd.form("POST /jobs/executions").get("jobname"));
	}

	@Test
	public void reportsTheFailureOfAJob() {
		XDTemplate template = new XDTemplateImpl();
		long id = template.runJob("unknownModuleJob", "noSuchModule --a=1");

		assertEquals("FAILED", template.getJobStatus(id));
		assertFalse(template.listeningJobStats(id));
		String failure = template.getFailureInfo(id);
		assertTrue(failure, failure.contains("no module noSuchModule"));
		assertTrue(failure, failure.contains("Job Execution, getExitStatus:[FAILED]"));
		assertEquals("false", xd.form("POST /jobs/definitions").get("deploy"));
	}

	@Test
	public void uploadsListsAndDeletesAModuleJar() throws Exception {
		XDTemplate template = new XDTemplateImpl();
		File jar = new File("target/xd-client/commonDataExport.jar");
		jar.getParentFile().mkdirs();
		byte[] bytes = "a module jar".getBytes(StandardCharsets.UTF_8);
		Files.write(jar.toPath(), bytes);

		assertTrue(template.moduleUpload("commonDataExport", jar.getPath(), "job"));
		assertArrayEquals(bytes, xd.modules.get("job/commonDataExport"));
		assertTrue(template.checkModuleExists("job", "commonDataExport"));
		assertTrue(names(template.listModules()).contains("job/commonDataExport"));

		assertTrue(template.deleteModule("commonDataExport", "job"));
		assertFalse(names(template.listModules()).contains("job/commonDataExport"));
		assertFalse(template.checkModuleExists("job", "commonDataExport"));
	}

	@Test
	public void failsOnAJobStringXDUtilCannotParse() {
		XDTemplate template = new XDTemplateImpl();
		int created = xd.requests("POST /jobs/definitions").size();
		try {
			template.runJob("create job orders 'triggerCeModule'");
			fail("an unparsable job string ran");
		} catch (NullPointerException e) {
			// XDUtil found no job in it
		}
		assertEquals(created, xd.requests("POST /jobs/definitions").size());
	}

	private static List<String> names(Iterable<ModuleDefinitionResource> modules) {
		List<String> names = new ArrayList<>();
		modules.forEach(m -> names.add(m.getType() + "/" + m.getName()));
		return names;
	}

	/**
	 * Stand-in of a Spring XD admin server: the REST calls the client makes, behind basic auth,
	 * answered from the job definitions, executions and modules it was sent. A launched job
	 * completes at once when its definition's module (the first word) is a known job module, and
	 * fails otherwise.
	 */
	static class XdAdminStandIn {

		final HttpServer server;

		final Map<String, byte[]> modules = Collections.synchronizedMap(new LinkedHashMap<>());

		private final Map<String, Map<String, String>> jobs = Collections.synchronizedMap(new LinkedHashMap<>());

		private final Map<Long, Map<String, Object>> executions = Collections.synchronizedMap(new LinkedHashMap<>());

		/** served requests: "METHOD /path" and the body */
		private final List<Object[]> served = Collections.synchronizedList(new ArrayList<>());

		private final AtomicLong ids = new AtomicLong();

		private final ObjectMapper json = new ObjectMapper();

		private final String authorization;

		XdAdminStandIn(int port, String user, String password) throws IOException {
			authorization = "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", this::handle);
			server.start();
		}

		List<byte[]> requests(String request) {
			synchronized (served) {
				return served.stream().filter(r -> r[0].equals(request)).map(r -> (byte[]) r[1])
						.collect(Collectors.toList());
			}
		}

		/** the form of the last such request */
		Map<String, String> form(String request) {
			List<byte[]> bodies = requests(request);
			return form(bodies.get(bodies.size() - 1));
		}

		private void handle(HttpExchange ex) throws IOException {
			byte[] body = IOUtils.toByteArray(ex.getRequestBody());
			if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SpringXD\"");
				send(ex, 401, null);
				return;
			}
			String method = ex.getRequestMethod();
			String[] path = ex.getRequestURI().getPath().substring(1).split("/");
			served.add(new Object[] { method + " " + ex.getRequestURI().getPath(), body });
			if ("modules".equals(path[0])) {
				modules(ex, method, path, body);
			} else if ("jobs".equals(path[0]) && "definitions".equals(path[1])) {
				definitions(ex, method, path, body);
			} else if ("jobs".equals(path[0]) && "executions".equals(path[1])) {
				executions(ex, method, path, body);
			} else {
				send(ex, 404, null);
			}
		}

		private void modules(HttpExchange ex, String method, String[] path, byte[] body) throws IOException {
			if (path.length == 1) {
				String type = query(ex).get("type");
				List<Object> content = new ArrayList<>();
				synchronized (modules) {
					modules.keySet().stream().filter(k -> type == null || k.startsWith(type + "/"))
							.forEach(k -> content.add(module(k)));
				}
				send(ex, 200, page(content));
				return;
			}
			String key = path[1] + "/" + path[2];
			if ("POST".equals(method)) {
				modules.put(key, body);
				send(ex, 201, module(key));
			} else if (!modules.containsKey(key)) {
				send(ex, 404, null);
			} else if ("DELETE".equals(method)) {
				modules.remove(key);
				send(ex, 200, null);
			} else {
				send(ex, 200, module(key));
			}
		}

		private void definitions(HttpExchange ex, String method, String[] path, byte[] body) throws IOException {
			if ("POST".equals(method)) {
				Map<String, String> form = form(body);
				jobs.put(form.get("name"), form);
				send(ex, 201, Collections.singletonMap("name", form.get("name")));
			} else if ("DELETE".equals(method)) {
				send(ex, jobs.remove(path[2]) == null ? 404 : 200, null);
			} else {
				List<Object> content = new ArrayList<>();
				synchronized (jobs) {
					jobs.keySet().forEach(name -> content.add(Collections.singletonMap("name", name)));
				}
				send(ex, 200, page(content));
			}
		}

		private void executions(HttpExchange ex, String method, String[] path, byte[] body) throws IOException {
			if ("POST".equals(method)) {
				String name = form(body).get("jobname");
				Map<String, String> job = jobs.get(name);
				if (job == null) {
					send(ex, 404, null);
					return;
				}
				long id = ids.incrementAndGet();
				String module = job.get("definition").trim().split(" ")[0];
				boolean known = modules.containsKey("job/" + module);
				String status = known ? "COMPLETED" : "FAILED";
				Map<String, Object> exitStatus = new LinkedHashMap<>();
				exitStatus.put("exitCode", status);
				exitStatus.put("exitDescription", known ? "" : "no module " + module);
				Map<String, Object> step = new LinkedHashMap<>();
				step.put("stepName", name + "-step");
				step.put("status", status);
				step.put("exitStatus", exitStatus);
				Map<String, Object> execution = new LinkedHashMap<>();
				execution.put("id", id);
				execution.put("status", status);
				execution.put("exitStatus", exitStatus);
				execution.put("stepExecutions", Collections.singletonList(step));
				execution.put("failureExceptions", known ? Collections.emptyList()
						: Collections.singletonList(Collections.singletonMap("message", "no module " + module)));
				Map<String, Object> info = new LinkedHashMap<>();
				info.put("executionId", id);
				info.put("name", name);
				info.put("jobExecution", execution);
				executions.put(id, info);
				send(ex, 201, Collections.emptyMap());
			} else if (path.length == 2) {
				List<Object> content = new ArrayList<>();
				synchronized (executions) {
					executions.values().forEach(content::add);
				}
				Collections.reverse(content);
				send(ex, 200, page(content));
			} else {
				Map<String, Object> info = executions.get(Long.valueOf(path[2]));
				send(ex, info == null ? 404 : 200, info);
			}
		}

		private static Map<String, Object> module(String key) {
			Map<String, Object> module = new LinkedHashMap<>();
			module.put("name", key.substring(key.indexOf('/') + 1));
			module.put("type", key.substring(0, key.indexOf('/')));
			return module;
		}

		private static Map<String, Object> page(List<Object> content) {
			Map<String, Object> page = new LinkedHashMap<>();
			page.put("links", Collections.emptyList());
			page.put("content", content);
			return page;
		}

		private static Map<String, String> query(HttpExchange ex) {
			String q = ex.getRequestURI().getRawQuery();
			return form(q == null ? new byte[0] : q.getBytes(StandardCharsets.UTF_8));
		}

		private static Map<String, String> form(byte[] body) {
			Map<String, String> form = new LinkedHashMap<>();
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? null : decode(pair.substring(eq + 1)));
				}
			}
			return form;
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		private void send(HttpExchange ex, int status, Object answer) throws IOException {
			byte[] bytes = answer == null ? new byte[0] : json.writeValueAsBytes(answer);
			if (answer != null) {
				ex.getResponseHeaders().add("Content-Type", "application/json");
			}
			ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}
}
