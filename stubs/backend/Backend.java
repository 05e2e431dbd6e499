// Stand-in for the app's backend (https://server.example/backend), which can't be had here: a
// small working server on com.sun.net.httpserver, on a free loopback port of this process, serving
// the calls that ru.taltevo.izidostup.Api makes. Its state is seeded from backend.json beside it;
// every answer is computed from that state and the request, and errors come as a 4xx status with
// {"detail": …}.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
	private static final Path DIR = Path.of("stubs", "backend");

	static final class Account {
		String email, password;
		LocalDate expires;
		int devicesLimit, devicesUsed;
		boolean olc;
	}

	private static final class Refused extends Exception {
		final int status;

		Refused(int status, String detail) {
			super(detail);
			this.status = status;
		}
	}

	private static HttpServer server;
	private static JSONObject seed;
	private static final List<Account> accounts = new ArrayList<>();
	private static final Map<String, Account> tokens = new HashMap<>();
	private static final Map<String, Integer> activationCodes = new HashMap<>();
	private static final Map<String, Integer> inviteCodes = new HashMap<>();
	private static final SecureRandom random = new SecureRandom();

	private Backend() {}

	/**
	 * Starts the server once per process, points Api at it through the system property
	 * izidostup.server, and (every call) lays its state anew from backend.json. Returns its address.
	 */
	public static synchronized String start() throws IOException, JSONException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", Backend::handle);
			server.start();
		}
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("izidostup.server", address);
		seed = new JSONObject(Files.readString(DIR.resolve("backend.json")));
		accounts.clear();
		tokens.clear();
		JSONArray list = seed.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			Account account = new Account();
			account.email = a.getString("email");
			account.password = a.getString("password");
			account.expires = LocalDate.now().plusDays(a.getInt("days_left"));
			account.devicesLimit = a.getInt("devices_limit");
			account.olc = a.getBoolean("olc");
			accounts.add(account);
		}
		load(seed.getJSONObject("activation_codes"), activationCodes);
		load(seed.getJSONObject("invite_codes"), inviteCodes);
		return address;
	}

	private static void load(JSONObject from, Map<String, Integer> to) throws JSONException {
		to.clear();
		for (Iterator<String> codes = from.keys(); codes.hasNext(); ) {
			String code = codes.next();
			to.put(code, from.getInt(code));
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		synchronized (Backend.class) {
			try {
				answer = answer(exchange);
			} catch (Refused refused) {
				status = refused.status;
				answer = "{\"detail\": " + JSONObject.quote(refused.getMessage()) + "}";
			} catch (JSONException e) {
				status = 400;
				answer = "{\"detail\": " + JSONObject.quote("Неверный запрос: " + e.getMessage()) + "}";
			}
		}
		boolean file = answer instanceof byte[];
		byte[] body = file ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", file ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Object answer(HttpExchange exchange) throws IOException, JSONException, Refused {
		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		byte[] raw = exchange.getRequestBody().readAllBytes();
		JSONObject in = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		switch (route) {
			case "POST /auth/login": {
				for (Account account : accounts) {
					if (account.email.equalsIgnoreCase(in.optString("email")) && account.password.equals(in.optString("password"))) {
						return new JSONObject().put("token", issueToken(account));
					}
				}
				throw new Refused(401, "Неверная почта или пароль");
			}
			case "POST /api/access/redeem": {
				Integer days = activationCodes.remove(in.optString("code"));
				if (days == null) throw new Refused(404, "Код не найден или уже использован");
				Account account = new Account();
				account.email = "";
				account.expires = LocalDate.now().plusDays(days);
				account.devicesLimit = seed.getInt("code_devices_limit");
				accounts.add(account);
				return new JSONObject().put("token", issueToken(account)).put("granted_days", days);
			}
			case "POST /api/access/client-config": {
				Account account = account(exchange);
				if (!active(account)) throw new Refused(403, "Доступ закончился, продлите его в профиле");
				JSONObject transports = new JSONObject()
						.put("xray", new JSONObject().put("link", seed.getString("xray_link")));
				if (account.olc) transports.put("olcrtc", seed.getJSONObject("olcrtc"));
				return new JSONObject().put("transports", transports);
			}
			case "GET /api/access/status": {
				Account account = account(exchange);
				return new JSONObject().put("active", active(account)).put("expires_at", account.expires.toString())
						.put("devices_used", account.devicesUsed).put("devices_limit", account.devicesLimit);
			}
			case "POST /api/access/invite/claim": {
				Account account = account(exchange);
				Integer days = inviteCodes.remove(in.optString("code"));
				if (days == null) throw new Refused(404, "Ключ не найден или уже использован");
				LocalDate from = active(account) ? account.expires : LocalDate.now();
				account.expires = from.plusDays(days);
				return new JSONObject().put("granted_days", days).put("expires_at", account.expires.toString());
			}
			case "GET /api/app/update": {
				String latest = seed.getString("latest_version");
				if (!"android".equals(query.get("platform")) || compareVersions(latest, query.getOrDefault("version", "")) <= 0) {
					return new JSONObject().put("update_available", false);
				}
				byte[] apk = Files.readAllBytes(DIR.resolve(seed.getString("apk")));
				return new JSONObject().put("update_available", true).put("latest_version", latest)
						.put("message", seed.getString("update_message"))
						.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + seed.getString("apk"))
						.put("sha256", sha256(apk));
			}
			case "GET /api/app/notices":
				return new JSONObject().put("notices", "android".equals(query.get("platform")) ? seed.getJSONArray("notices") : new JSONArray());
			default:
				if (route.equals("GET /files/" + seed.getString("apk"))) return Files.readAllBytes(DIR.resolve(seed.getString("apk")));
				throw new Refused(404, "Не найдено");
		}
	}

	private static String issueToken(Account account) throws Refused {
		if (account.devicesUsed >= account.devicesLimit) {
			throw new Refused(403, "Достигнут предел устройств: " + account.devicesLimit);
		}
		account.devicesUsed++;
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String token = hex(bytes);
		tokens.put(token, account);
		return token;
	}

	private static Account account(HttpExchange exchange) throws Refused {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Account account = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
		if (account == null) throw new Refused(401, "Сессия недействительна, войдите заново");
		return account;
	}

	private static boolean active(Account account) {
		return !account.expires.isBefore(LocalDate.now());
	}

	/** Compares dotted versions part by part as numbers; a missing part counts as 0. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = Integer.compare(part(x, i), part(y, i));
			if (diff != 0) return diff;
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static String sha256(byte[] data) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) out.append(String.format("%02x", b));
		return out.toString();
	}
}
