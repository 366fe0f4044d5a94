/*
 * Stand-in for the app's server, which can't be had here. Arguments: a port
 * and a users file (a name and a password a line). Request: {"service",
 * "method", "params", "session"}; reply: {"result"} or {"error": message}.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer implements HttpHandler {

	private final Map<String, String> passwords = new HashMap<String, String>();

	private final Map<String, String> snsAccounts = new HashMap<String, String>();

	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();

	public static HttpServer start(int port, String usersFile) throws IOException {
		AppServer app = new AppServer();
		for (String line : Files.readAllLines(Paths.get(usersFile))) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2) {
				app.passwords.put(fields[0], fields[1]);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", app);
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			JSONObject request = new JSONObject(new String(exchange
					.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply = new JSONObject().put("result", answer(request)).toString();
		} catch (Exception e) {
			reply = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Object answer(JSONObject request) throws Exception {
		String call = request.getString("service") + "."
				+ request.getString("method");
		JSONArray params = request.getJSONArray("params");
		if (call.equals("LoginService.login")) {
			String password = passwords.get(params.getString(0));
			if (password == null) {
				throw new Exception("用户不存在：" + params.getString(0));
			}
			if (!password.equals(params.getString(1))) {
				throw new Exception("");
			}
			return newSession(params.getString(0));
		}
		if (call.equals("LoginService.loginSns")) {
			if (!snsAccounts.containsKey(params.getString(0))) {
				snsAccounts.put(params.getString(0), params.getString(1));
			}
			return newSession(snsAccounts.get(params.getString(0)));
		}
		JSONObject session = sessions.get(request.optString("session"));
		if (session == null) {
			throw new Exception("未登录");
		}
		if (call.equals("StateService.setSessionAttribute")) {
			session.put(params.getString(0), params.get(1));
			return session;
		}
		throw new Exception("没有这个服务：" + call);
	}

	private String newSession(String user) throws Exception {
		String id = UUID.randomUUID().toString();
		sessions.put(id, new JSONObject().put("user", user));
		return id;
	}
}
