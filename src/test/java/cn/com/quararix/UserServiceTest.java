/*
 * Robolectric tests that drive the login screen through the UserService object its WebView
 * exposes, against a local HTTP server on port 8765 loaded from a users file. Each test builds a
 * new LoginViewActivity, which resets the Config context and plugin, and clears the Connector
 * singleton by reflection so that no session carries over between tests. Page changes and dialogs
 * are posted to the main looper, so tests go through page() to run that queue before they read the
 * loaded URL or dialog state.
 */
package cn.com.quararix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.UserService;
import cn.com.tengogo.R;
import cn.com.tengogo.TengogoPlugin;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {

	private static final String ASSET = "file:///android_asset/";

	/**
	 * AppServer stores params[1] under params[0] and replies with the whole session, so the reply
	 * should map "k" to "v".
	 */
	private static final String[] ATTRIBUTE = { "k", "v" };

	private LoginViewActivity activity;

	private WebView webView;

	private UserService bridge;

	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Nulling the static instance makes getInstance build a new Connector, so a login in one
		// test can't make the next test get ALREADY.
		Field connector = Connector.class.getDeclaredField("instance");
		connector.setAccessible(true);
		connector.set(null, null);
		activity = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView);
		bridge = (UserService) shadowOf(webView).getJavascriptInterface("UserService");
		server = AppServer.start(8765, "stubs/users.txt");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String page() {
		// Runs the queued runnables, such as loadPage and the dialog show and hide, before the URL
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void startAndNavigation() {
		assertEquals(ASSET + "login.html", page());
		assertEquals("http://127.0.0.1:8765/", bridge.getServerUrl());
		bridge.openMainView();
		assertEquals(ASSET + "main.html", page());
		bridge.openSettings();
		assertEquals(ASSET + "settings.html", page());
		bridge.openAbout();
		assertEquals(ASSET + "about.html", page());
		assertEquals("版本：1.0.0", bridge.getAppVersion());
		assertEquals("构建时间：2026-08-01", bridge.getAppBuildTime());
		bridge.doExit();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedSettings() {
		assertEquals("guest", bridge.getUserName());
		assertEquals("guest", bridge.getPassword());
		bridge.saveUserInfo("zhangsan", "123456", true);
		assertEquals("zhangsan", bridge.getUserName());
		assertEquals("123456", bridge.getPassword());
		assertTrue(bridge.isSavePassword());
		bridge.saveGueturePassword("1478");
		assertEquals("1478", bridge.getGueturePassword());
		bridge.saveNeedPassword("true");
		assertEquals("true", bridge.getNeedPassword());
		bridge.updateLoginMode("GestureLogin");
		assertEquals("GestureLogin", bridge.getLoginMode());
		assertEquals("5", bridge.getCanTryTimes());
		bridge.updateCanTryTimes(2);
		assertEquals("2", bridge.getCanTryTimes());
		// With no tries left, the expected state matches what TengogoPlugin.afterMaxLoginFail
		// leaves: no saved or gesture password and UsernameLogin mode.
		bridge.updateCanTryTimes(0);
		assertEquals("guest", bridge.getPassword());
		assertFalse(bridge.isSavePassword());
		assertEquals("", bridge.getGueturePassword());
		assertEquals("UsernameLogin", bridge.getLoginMode());
	}

	@Test
	public void passwordLoginKeepsSession() throws Exception {
		// Without a session the server answers with an error, which remoteInvoke turns into an
		// IOException; the bridge is expected to return null.
		assertNull(bridge.remoteInvoke("StateService", "setSessionAttribute", ATTRIBUTE));
		assertTrue(bridge.login("guest", "guest"));
		assertFalse(bridge.isOffline());
		// appVersion comes from setAppVersionToSession, so the session must already hold it after
		// login.
		JSONObject session = new JSONObject(bridge.remoteInvoke("StateService", "setSessionAttribute", ATTRIBUTE));
		assertEquals("iphone", session.get("mobileClientType"));
		assertEquals("1.0.0", session.get("appVersion"));
		assertEquals("v", session.get("k"));
		// An unknown service gets an error reply, which is expected to come back as null.
		assertNull(bridge.remoteInvoke("NoService", "call", ATTRIBUTE));
		// True despite the wrong password: Connector returns ALREADY for the connected user before
		// asking the server.
		assertTrue(bridge.login("guest", "wrong"));
	}

	@Test
	public void refusedLoginsAlertOnce() {
		// AppServer throws with an empty message for a wrong password, so Connector shows no toast
		// and this text has to come from the bridge.
		assertFalse(bridge.login("guest", "wrong"));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// Here Connector shows the server's message and sets preventAlert, so the count stays at 2
		// rather than 3.
		assertFalse(bridge.login("lisi", "123456"));
		assertEquals("用户不存在：lisi", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
		// An empty name gives NEEDLOGINWINDOW before any network check or request.
		assertFalse(bridge.login("", ""));
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineWhenServerOrNetworkIsDown() throws Exception {
		server.stop(0);
		// The refused connection makes the login OFFLINE, which the bridge is expected to accept
		// as an offline login.
		assertTrue(bridge.login("guest", "guest"));
		assertTrue(bridge.isOffline());
		server = AppServer.start(8765, "stubs/users.txt");
		// The offline attempt left sessionId null, so this login goes to the server rather than
		// returning ALREADY.
		assertTrue(bridge.login("guest", "guest"));
		assertFalse(bridge.isOffline());
		// With no active network, checkNetWorkStatus is false even though the last call succeeded.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertTrue(bridge.isOffline());
	}

	@Test
	public void qqLogin() throws Exception {
		bridge.loginQQ();
		assertEquals(ASSET + "main.html", page());
		// The dialog shown during the SNS login must already be dismissed once the queue has run.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("小Q", bridge.getUserAlias());
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(activity);
		// The "1" suffix is the default ServerIndex.
		assertEquals("qq10001", setting.getString("UserID1", null));
		assertEquals("true", setting.getString("ISLoginBySns1", null));
		JSONObject session = new JSONObject(bridge.remoteInvoke("StateService", "setSessionAttribute", ATTRIBUTE));
		// loginSns passes id, name and alias, and AppServer keeps the name, params[1], as the
		// session user.
		assertEquals("QQ用户", session.get("user"));
	}

	@Test
	public void weChatLogin() {
		bridge.loginWX();
		assertEquals(ASSET + "main.html", page());
		assertEquals("小微", bridge.getUserAlias());
		assertEquals("微信用户", bridge.getUserName());
	}

	@Test
	public void snsLoginWithServerDownSavesNothing() {
		server.stop(0);
		bridge.loginWX();
		assertEquals(ASSET + "login.html", page());
		// The failed login must not store an alias, so Config.getUserAlias falls back to "".
		assertEquals("", bridge.getUserAlias());
		// This plugin stays in Config only until the next activity is created, which installs a
		// new TengogoPlugin.
		Config.getInstance().setPlugin(new TengogoPlugin() {

			@Override
			public boolean needOffineFunc() {
				return false;
			}
		});
		bridge.loginWX();
		assertEquals("网络未连接，请检查网络设置", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oldVersionMustBeUninstalledFirst() {
		PackageInfo old = new PackageInfo();
		// The test relies on this name being the old_version_package resource, so that
		// isUninstallOldVersion finds the package.
		old.packageName = "cn.com.quararix";
		shadowOf(activity.getPackageManager()).installPackage(old);
		// The new activity's onCreate runs the check and starts the uninstall screen; bridge still
		// belongs to the first activity.
		activity = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
		assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(bridge.login("guest", "guest"));
		assertEquals("请先卸载旧版本", ShadowToast.getTextOfLatestToast());
		bridge.loginQQ();
		page();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
