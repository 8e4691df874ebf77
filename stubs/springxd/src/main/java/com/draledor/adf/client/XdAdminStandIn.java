/*
 * Stand-in for a Spring XD 1.3 admin server (served by no registry): the REST calls of the XD client
 * (006's XDTemplateImpl). main serves on the port of deploy.properties' xd.url.
 */
package com.draledor.adf.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
/**
 * Stand-in of a Spring XD admin server: the REST calls the client makes, behind basic auth,
 * answered from the job definitions, executions and modules it was sent. A launched job
 * completes at once when its definition's module (the first word) is a known job module, and
 * fails otherwise.
 */
public class XdAdminStandIn {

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
			// Stores the definition form as sent and replaces any job of the same name, with no
			// parsing of the definition; Spring XD parses the definition and refuses a name
			// already in use.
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
			// Treats the text before the first space as the module name and ignores any options
			// that follow it, whereas Spring XD hands those options to the job it launches.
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

	/** Serves on the port of deploy.properties' xd.url, behind its xd.user and xd.password, until stopped. */
	public static void main(String[] args) throws IOException {
		Properties props = new Properties();
		try (InputStream in = XdAdminStandIn.class.getResourceAsStream("/deploy.properties")) {
			props.load(in);
		}
		new XdAdminStandIn(URI.create(props.getProperty("xd.url")).getPort(), props.getProperty("xd.user"),
				props.getProperty("xd.password"));
		System.out.println("XD admin stand-in serving " + props.getProperty("xd.url"));
	}
}
