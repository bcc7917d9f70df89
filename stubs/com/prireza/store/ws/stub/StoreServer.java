/*
 * Stand-in for the store server that StoreWsClient talks to, which can't be had here: a small
 * working HTTP server on this machine (JDK only) that keeps logins, tasks, worksheet objects and
 * files in memory. It serves each URL of StoreWsClient in the form StoreWsClient sends it and
 * prints one line for each request.
 * Start alone: java stubs/com/prireza/store/ws/stub/StoreServer.java 8080
 */
package com.prireza.store.ws.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreServer {

	/** TaskType names by ordinal, as getTasksByStatusAndType asks for them. */
	private static final String[] TYPES = { "FE", "PREVIEW" };

	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

	private final Set<String> tokens = new HashSet<>();

	private final Map<String, byte[]> files = new HashMap<>();

	private final Map<String, Map<String, Object>> tasks = new LinkedHashMap<>();

	private final Map<String, Map<String, Object>> kept = new HashMap<>();

	public static void main(String[] args) throws IOException {
		System.out.println("store stand-in on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	/** Starts a stand-in on the port, 0 for a free one. */
	public static HttpServer start(int port) throws IOException {
		StoreServer store = new StoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", store::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		int code = 200;
		Object answer;
		synchronized (this) {
			try {
				if (exchange.getRequestURI().getPath().equals("/login")) {
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					exchange.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + token + "; Path=/");
					answer = "{\"login\":" + quote(params.get("login")) + "}";
				} else if (!tokens.contains(exchange.getRequestHeaders().getFirst("X-XSRF-TOKEN"))) {
					code = 403;
					answer = "token not issued here";
				} else {
					answer = route(exchange.getRequestURI().getPath(), params);
				}
			} catch (RuntimeException e) {
				code = 500;
				answer = e.toString();
			}
		}
		if (answer == null) {
			code = 404;
			answer = "not found";
		}
		byte[] body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code + " "
				+ (answer instanceof byte[] ? body.length + " bytes" : answer));
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The answer to a request with a token that was issued here: JSON, a file's bytes, or null when there is nothing. */
	private Object route(String path, Map<String, String> p) {
		String[] segments = path.split("/");
		if (path.startsWith("/files/get/")) {
			return files.get(segments[4] + "/" + segments[6] + "/" + segments[8]);
		} else if (path.startsWith("/api/jsonws/getTask/uuid/")) {
			return json(tasks.get(segments[5]));
		}
		switch (path) {
		case "/files/upload":
			return keepFile(p.get("type"), p.get("uuid"), p);
		case "/api/jsonws/model/upload":
			return keepFile("MODEL", UUID.randomUUID().toString(), p);
		case "/api/jsonws/createTask":
			return json(newTask("wsTaskUuid", p.get("wsTaskUuid"), "type", p.get("type"), "title", p.get("title"), "input", p.get("input"), "data", p.get("data")));
		case "/api/jsonws/createWSTask":
			return json(newTask("wsTaskUuid", p.get("uuid")));
		case "/api/jsonws/startCalculation":
			return json(newTask("wsObjId", p.get("wsObjId")));
		case "/api/jsonws/updateTaskStatus":
			return update(tasks.get(p.get("wsTaskUuid")), "status", Integer.valueOf(p.get("status")));
		case "/api/jsonws/updateTaskProgress":
			update(tasks.get(p.get("wsTaskUuid")), "progress", Double.valueOf(p.get("progress")));
			return update(tasks.get(p.get("wsTaskUuid")), "state", p.get("state"));
		case "/api/jsonws/updateSolutionStatus":
			return update(solution(p.get("solutionUuid")), "solutionStatus", p.get("solutionStatus"));
		case "/api/jsonws/updateSolutionResult":
			return update(solution(p.get("solutionUuid")), "solutionResult", p.get("solutionResult"));
		case "/ws/mp/getTasksByStatusAndType":
			StringJoiner data = new StringJoiner(",", "{\"data\":[", "]}");
			for (Map<String, Object> task : tasks.values()) {
				if (task.get("status").toString().equals(p.get("status")) && TYPES[Integer.parseInt(p.get("type"))].equals(task.get("type"))) {
					data.add(json(task));
				}
			}
			return data.toString();
		case "/api/jsonws/createWO":
			return json(keep(record("uuid", UUID.randomUUID().toString(), "title", p.get("title"), "folderId", Long.valueOf(p.get("folderId")), "worksheetClassName", p.get("worksheetClassName"))));
		case "/api/jsonws/createPadData":
			return json(keep(record("padUuid", p.get("padUuid"), "wsObjId", Long.valueOf(p.get("wsObjId")), "data", p.get("data"))));
		default:
			return null;
		}
	}

	private String keepFile(String type, String uuid, Map<String, String> p) {
		byte[] bytes = p.get("file").getBytes(StandardCharsets.ISO_8859_1);
		files.put(type + "/" + uuid + "/" + p.get("filename"), bytes);
		return json(record("uuid", uuid, "type", type, "fileName", p.get("filename"), "size", bytes.length));
	}

	/** The values, given as name, value, ... */
	private static Map<String, Object> record(Object... values) {
		Map<String, Object> record = new LinkedHashMap<>();
		for (int i = 0; i < values.length; i += 2) {
			record.put((String) values[i], values[i + 1]);
		}
		return record;
	}

	/** Keeps the record under its first value. */
	private Map<String, Object> keep(Map<String, Object> record) {
		kept.put(record.values().iterator().next().toString(), record);
		return record;
	}

	private Map<String, Object> newTask(Object... values) {
		Map<String, Object> task = record("uuid", UUID.randomUUID().toString(), "solutionUuid", UUID.randomUUID().toString(), "status", 0);
		task.putAll(record(values));
		tasks.put((String) task.get("uuid"), task);
		return task;
	}

	private Map<String, Object> solution(String solutionUuid) {
		return tasks.values().stream().filter(task -> task.get("solutionUuid").equals(solutionUuid)).findFirst().orElse(null);
	}

	private static String update(Map<String, Object> task, String name, Object value) {
		if (task == null) {
			return null;
		}
		task.put(name, value);
		return json(task);
	}

	private static String json(Map<String, Object> record) {
		if (record == null) {
			return null;
		}
		StringJoiner out = new StringJoiner(",", "{", "}");
		record.forEach((name, value) -> out.add(quote(name) + ":" + (value instanceof String ? quote((String) value) : String.valueOf(value))));
		return out.toString();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}

	/**
	 * The query's values and the multipart body's parts, each part as UTF-8 text but the file,
	 * which keeps its bytes as ISO-8859-1 text; the file part's name goes under "filename".
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (contentType == null || !contentType.contains("boundary=")) {
			return params;
		}
		for (String part : body.split(Pattern.quote("--" + contentType.substring(contentType.indexOf("boundary=") + 9)))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
			if (!name.find()) {
				continue;
			}
			String value = part.substring(head + 4, part.length() - 2);
			if (name.group(3) != null) {
				params.put("filename", name.group(3));
				params.put(name.group(1), value);
			} else {
				params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
