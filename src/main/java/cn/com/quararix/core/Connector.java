/*
 * Talks to the app server with JSON over HTTP POST: every call sends service, method, params and
 * the current session id to the server_url resource and parses a reply that holds either "result"
 * or "error". login keeps the session id and user of a successful login and reports the outcome as
 * a LoginResult, while remoteInvoke turns an error reply into an IOException. All of this state
 * lives in one lazily created shared instance, so the session and both flags last until the
 * process ends or the instance is replaced.
 */
package cn.com.quararix.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import cn.com.tengogo.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connector {

	private static Connector instance;

	/**
	 * Null until a login succeeds; isConnected depends only on this field.
	 */
	private String sessionId;

	private String connectedUser;

	/**
	 * Set by every call: true after any IOException, including a refused connection, and false
	 * after a reply is read.
	 */
	private boolean connectTimeout;

	/**
	 * Set when login has already shown the server's error message as a toast.
	 */
	private boolean preventAlert;

	public static synchronized Connector getInstance() {
		if (instance == null) {
			instance = new Connector();
		}
		return instance;
	}

	public String getUrl() {
		return Config.getInstance().getCurrentContext()
				.getString(R.string.server_url);
	}

	/**
	 * Returns false when there is no active network, for example in airplane mode.
	 */
	public static boolean checkNetWorkStatus() {
		ConnectivityManager manager = (ConnectivityManager) Config
				.getInstance().getCurrentContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isConnected() {
		return sessionId != null;
	}

	public boolean isConnectTimeout() {
		return connectTimeout;
	}

	public boolean isPreventAlert() {
		return preventAlert;
	}

	public LoginResult login(String username, String password)
			throws IOException, JSONException {
		return login(username, "login", new Object[] { username, password });
	}

	/**
	 * Sends the SNS id, name and alias to loginSns; the id also identifies the connected user.
	 */
	public LoginResult login(String userId, String userName, String alias)
			throws IOException, JSONException {
		return login(userId, "loginSns", new Object[] { userId, userName, alias });
	}

	private LoginResult login(String user, String method, Object[] params)
			throws IOException, JSONException {
		// Cleared on each attempt, so it only ever describes the latest login.
		preventAlert = false;
		if (user == null || user.length() == 0) {
			return LoginResult.NEEDLOGINWINDOW;
		}
		// A repeat login as the connected user returns ALREADY without contacting the server, so
		// the password is not checked again.
		if (isConnected() && user.equals(connectedUser)) {
			return LoginResult.ALREADY;
		}
		if (!checkNetWorkStatus()) {
			return LoginResult.OFFLINE;
		}
		JSONObject reply;
		try {
			reply = call("LoginService", method, params);
		} catch (IOException e) {
			// A server that cannot be reached counts as OFFLINE, not FAIL; call has already set
			// connectTimeout.
			return LoginResult.OFFLINE;
		}
		if (reply.has("error")) {
			String message = reply.getString("error");
			// An empty error text shows no toast and leaves preventAlert false, which lets the
			// caller show its own message.
			if (message.length() > 0) {
				Toast.makeText(Config.getInstance().getCurrentContext(),
						message, Toast.LENGTH_LONG).show();
				preventAlert = true;
			}
			return LoginResult.FAIL;
		}
		// sessionId and connectedUser change only on success, so a failed or offline attempt keeps
		// any earlier session.
		sessionId = reply.getString("result");
		connectedUser = user;
		return LoginResult.SUCCEED;
	}

	public Result remoteInvoke(String service, String method, Object[] params)
			throws IOException, JSONException {
		// Error replies become an IOException that carries the server's message; an unreachable
		// server gives the IOException from call.
		JSONObject reply = call(service, method, params);
		if (reply.has("error")) {
			throw new IOException(reply.getString("error"));
		}
		return new Result(reply.get("result"));
	}

	private JSONObject call(String service, String method, Object[] params)
			throws IOException, JSONException {
		JSONObject request = new JSONObject();
		request.put("service", service);
		request.put("method", method);
		request.put("params", new JSONArray(Arrays.asList(params)));
		// Before login sessionId is null, and Android's JSONObject.put removes the key for a null
		// value, so the request has no "session" field.
		request.put("session", sessionId);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					getUrl()).openConnection();
			// Waits up to 5 s to connect and 10 s for data; going over either limit throws an
			// IOException.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			String text = new String(connection.getInputStream()
					.readAllBytes(), StandardCharsets.UTF_8);
			connectTimeout = false;
			return new JSONObject(text);
		} catch (IOException e) {
			connectTimeout = true;
			throw e;
		}
	}

	/**
	 * Wraps the raw "result" value, which may be a String, a number, a JSONObject, a JSONArray or
	 * JSONObject.NULL.
	 */
	public static class Result {

		private final Object originalResult;

		Result(Object originalResult) {
			this.originalResult = originalResult;
		}

		public Object getOriginalResult() {
			return originalResult;
		}
	}
}
