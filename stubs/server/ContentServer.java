package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's content server, which cannot be had here. Not part of
 * the app: a small JDK-only HTTP server on loopback that keeps accounts,
 * sessions, profiles and learning statuses in memory and serves the content of
 * the data folder (dictionary classes, RSS categories, channels, articles,
 * texts, reader dictionaries, copyrights, products, banners, resources, files).
 * "${base}" in the data becomes the server's own address when served.
 *
 * Start: java stubs/server/ContentServer.java [port] [data folder]
 */
public class ContentServer {

	static final int USER_EXISTS = 2001;
	static final int WRONG_CREDENTIALS = 2002;
	static final int UNKNOWN_APP_KEY = 2003;
	static final int INVALID_SESSION = 1000;

	private final HttpServer server;
	private final File data;
	private final String base;

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> sessions = new LinkedHashMap<String, Account>();
	private long nextStatusId = 1;

	static final class Account {
		String password;
		final Map<String, Object> profile = new LinkedHashMap<String, Object>();
		boolean activated;
		final List<Map<String, Object>> statuses = new ArrayList<Map<String, Object>>();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18480;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		start(port, data);
		System.out.println("Content server stand-in on http://localhost:" + port);
	}

	public static ContentServer start(int port, File data) throws IOException {
		return new ContentServer(port, data);
	}

	private ContentServer(int port, File data) throws IOException {
		this.data = data;
		this.base = "http://localhost:" + port;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String[] p = exchange.getRequestURI().getPath().substring(1).split("/");
			for (int i = 0; i < p.length; i++) {
				p[i] = URLDecoder.decode(p[i], "UTF-8");
			}
			if (p[0].equals("files")) {
				File file = new File(data, exchange.getRequestURI().getPath().substring(1));
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
				} else {
					send(exchange, 404, new byte[0], "text/plain");
				}
				return;
			}
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			Object answer;
			synchronized (this) {
				answer = answer(p, body);
			}
			if (answer == null) {
				send(exchange, 404, new byte[0], "text/plain");
			} else if (answer instanceof byte[]) {
				send(exchange, 200, (byte[]) answer, "application/octet-stream");
			} else {
				send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
			}
		} catch (RuntimeException e) {
			send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	/**
	 * The answer to a /vocab request: JSON text, bytes, or null when nothing is there.
	 */
	private Object answer(String[] p, String body) throws IOException {
		String op = p.length > 1 ? p[1] : "";
		if (op.equals("dictionaries") && p.length == 5) {
			return json("activationdetails", raw("{\"classList\":" + read("dictionaries.json") + "}"));
		}
		if (op.equals("account") && p.length == 10) {
			if (accounts.containsKey(p[6])) {
				return code(USER_EXISTS);
			}
			Account account = new Account();
			account.password = p[7];
			account.profile.put("username", p[6]);
			account.profile.put("email", p[5]);
			account.profile.put("name", p[8]);
			account.profile.put("language", p[9]);
			accounts.put(p[6], account);
			return json("profile", account.profile);
		}
		if (op.equals("login") && p.length == 4) {
			Account account = accounts.get(p[2]);
			if (account == null || !account.password.equals(p[3])) {
				return code(WRONG_CREDENTIALS);
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, account);
			return json("session", session);
		}
		if (op.equals("products") || op.equals("banners")) {
			String content = read(op + ".json");
			return content == null ? null : json(op.substring(0, op.length() - 1), raw(content));
		}
		Account account = p.length > 2 ? sessions.get(p[2]) : null;
		if (account == null) {
			return code(INVALID_SESSION);
		}
		if (op.equals("activate") && p.length == 4) {
			if (!lines(read("app_keys.txt")).contains(p[3])) {
				return code(UNKNOWN_APP_KEY);
			}
			account.activated = true;
			return code(0);
		}
		if (op.equals("profile") && p.length == 5) {
			account.profile.put(p[3], p[4]);
			return json("profile", account.profile);
		}
		if (op.equals("rss")) {
			return rss(p);
		}
		if (op.equals("copyright") && p.length == 4) {
			String copyright = read("copyright/" + p[3] + ".txt");
			return copyright == null ? null : json("copyright", copyright.trim());
		}
		if (op.equals("resource") && p.length == 5) {
			File file = new File(data, "resource/" + p[3]);
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		if (op.equals("ts") && p.length == 3) {
			return json("ts", account.statuses);
		}
		if (op.equals("ts") && p.length == 4 && p[3].equals("create")) {
			return createStatuses(account, body);
		}
		if (op.equals("ts") && p.length == 4 && p[3].equals("statistics")) {
			return saveStatistics(account, body);
		}
		return null;
	}

	/**
	 * /vocab/rss/{session}/categories[/{category}/channels[/{channel}/articles[/{article}/text|dictionary]]]
	 */
	private Object rss(String[] p) throws IOException {
		StringBuilder path = new StringBuilder("rss");
		for (int i = 4; i < p.length - 1; i += 2) {
			path.append('/').append(Long.parseLong(p[i]));
		}
		String what = p[p.length - 1];
		String content = read(path + "/" + what + ".json");
		if (content == null) {
			return null;
		}
		String[] names = { "categories", "category", "channels", "channel", "articles", "item", "text", "section",
				"dictionary", "readerDictionary" };
		for (int i = 0; i < names.length; i += 2) {
			if (names[i].equals(what)) {
				return json(names[i + 1], raw(content));
			}
		}
		return null;
	}

	/**
	 * Three statuses a translation: passive (0), active (1) and spelling (2).
	 */
	private Object createStatuses(Account account, String body) {
		Map<?, ?> request = (Map<?, ?>) new Json(body).value();
		List<Object> created = new ArrayList<Object>();
		for (Object item : (List<?>) request.get("exerciseReqInfo")) {
			Map<?, ?> info = (Map<?, ?>) item;
			Map<String, Object> ids = new LinkedHashMap<String, Object>();
			ids.put("TID", info.get("translation"));
			String[] kinds = { "direct", "backward", "fillinblank" };
			for (int type = 0; type < 3; type++) {
				Map<String, Object> status = new LinkedHashMap<String, Object>();
				status.put("id", nextStatusId);
				status.put("type", String.valueOf(type));
				status.put("translationId", info.get("translation"));
				status.put("timestamp", info.get("timestamp"));
				Map<String, Object> state = new LinkedHashMap<String, Object>();
				state.put("status", 0L);
				state.put("viewCount", 0L);
				state.put("cValue", 0L);
				status.put("status", state);
				account.statuses.add(status);
				ids.put(kinds[type], nextStatusId++);
			}
			created.add(ids);
		}
		return json("created", created);
	}

	@SuppressWarnings("unchecked")
	private Object saveStatistics(Account account, String body) {
		Map<?, ?> request = (Map<?, ?>) new Json(body).value();
		for (Object item : (List<?>) request.get("items")) {
			Map<?, ?> values = (Map<?, ?>) item;
			for (Map<String, Object> status : account.statuses) {
				if (status.get("id").equals(values.get("ts"))) {
					Map<String, Object> state = (Map<String, Object>) status.get("status");
					state.put("status", values.get("status"));
					state.put("viewCount", values.get("viewcnt"));
					state.put("cValue", values.get("tc"));
				}
			}
		}
		return code(0);
	}

	private String read(String name) throws IOException {
		File file = new File(data, name);
		if (!file.isFile()) {
			return null;
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", base);
	}

	private static List<String> lines(String text) {
		List<String> result = new ArrayList<String>();
		for (String line : text == null ? new String[0] : text.split("\n")) {
			result.add(line.trim());
		}
		return result;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** JSON text that is written as it is. */
	private static final class Raw {
		final String text;

		Raw(String text) {
			this.text = text;
		}
	}

	private static Raw raw(String text) {
		return new Raw(text);
	}

	private static String code(int operationCode) {
		return "{\"operationCode\":" + operationCode + "}";
	}

	private static String json(String name, Object value) {
		StringBuilder out = new StringBuilder("{\"operationCode\":0,");
		write(out, name);
		out.append(':');
		write(out, value);
		return out.append('}').toString();
	}

	private static void write(StringBuilder out, Object value) {
		if (value instanceof Raw) {
			out.append(((Raw) value).text);
		} else if (value instanceof Map) {
			out.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				out.append(sep);
				write(out, e.getKey().toString());
				out.append(':');
				write(out, e.getValue());
				sep = ",";
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			String sep = "";
			for (Object item : (List<?>) value) {
				out.append(sep);
				write(out, item);
				sep = ",";
			}
			out.append(']');
		} else if (value instanceof String) {
			out.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		} else {
			out.append(value);
		}
	}

	/** A small reader of the JSON bodies that the app posts. */
	private static final class Json {
		private final String text;
		private int pos;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skip();
			char c = text.charAt(pos);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				pos++;
				skip();
				while (text.charAt(pos) != '}') {
					String key = (String) value();
					skip();
					pos++; // ':'
					map.put(key, value());
					skip();
					if (text.charAt(pos) == ',') {
						pos++;
						skip();
					}
				}
				pos++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				pos++;
				skip();
				while (text.charAt(pos) != ']') {
					list.add(value());
					skip();
					if (text.charAt(pos) == ',') {
						pos++;
						skip();
					}
				}
				pos++;
				return list;
			}
			if (c == '"') {
				StringBuilder s = new StringBuilder();
				for (pos++; text.charAt(pos) != '"'; pos++) {
					if (text.charAt(pos) == '\\') {
						pos++;
						if (text.charAt(pos) == 'u') {
							s.append((char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16));
							pos += 4;
						} else {
							s.append(text.charAt(pos));
						}
					} else {
						s.append(text.charAt(pos));
					}
				}
				pos++;
				return s.toString();
			}
			int start = pos;
			while (pos < text.length() && ",}] \n\r\t".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			String word = text.substring(start, pos);
			if (word.equals("null") || word.equals("true") || word.equals("false")) {
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
			return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
		}

		private void skip() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}
	}
}
