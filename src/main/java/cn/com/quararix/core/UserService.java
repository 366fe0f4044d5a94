/*
 * Bridges the login web page to native code: each @JavascriptInterface method is called from
 * JavaScript and reaches Connector for server calls, Config for the current context and plugin,
 * and LoginViewActivity for UI actions. Password login runs inside login(), while QQ/WX login
 * starts in loginQQ/loginWX and finishes when SNSManager calls back into loginSNSCallBack through
 * ISNSManagerCallBack. Both login paths post a loading indicator on before the Connector call and
 * always post it off in a finally block. Stored settings live in the default SharedPreferences,
 * with every key suffixed by the "ServerIndex" preference (default "1"), so each server keeps its
 * own values.
 */
package cn.com.quararix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.com.quararix.LoginViewActivity;
import cn.com.quararix.plugin.IQuararixPlugin;
import cn.com.tengogo.R;

import java.io.IOException;

import org.json.JSONException;

/**
 * Passed as the callback to SNSManager, which later calls loginQQCallBack or loginWXCallBack once
 * the third-party login has produced a user.
 */
public class UserService implements ISNSManagerCallBack {

	/**
	 * Returns true for SUCCEED or ALREADY, and also for OFFLINE when there is no plugin or the
	 * plugin's needOffineFunc is true; for example, OFFLINE with no plugin returns true without
	 * any toast.
	 */
	@JavascriptInterface
	public boolean login(String username, String password) {
		try {
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null) {
				// Stops before any network call; the finally block still posts the hide-loading
				// runnable even on this early return.
				if (!plugin.isUninstallOldVersion()) {
					Toast.makeText(LoginViewActivity.current,
							"请先卸载旧版本", Toast.LENGTH_LONG).show();
					plugin.onCreateLoginViewActivity();
					return false;
				}
			}
			// JavascriptInterface methods run off the UI thread, so view changes are posted; the
			// instanceof check skips the update when another activity is current.
			Utility.post(new Runnable() { // change UI thread
			
						@Override
						public void run() {
							Context context = Config.getInstance()
									.getCurrentContext();
							if (context instanceof LoginViewActivity) {
								LoginViewActivity currentContext = (LoginViewActivity) context;
								currentContext.showOrHideLoading(true);
							}
						}
					});

			// login action
			LoginResult result = Connector.getInstance().login(username,
					password);
			// Defaults to true, so without a plugin an OFFLINE result counts as a usable login.
			boolean needOfflineFunc = true;
			if (plugin != null) {
				needOfflineFunc = plugin.needOffineFunc();
			}
			if (result == LoginResult.SUCCEED) {
				// Marks the session with the client type; an IOException or JSONException here
				// jumps to the catch blocks, so login returns false even though the server
				// accepted the credentials.
				Connector
						.getInstance()
						.remoteInvoke(
								"StateService",
								"setSessionAttribute",
								new Object[] { "mobileClientType", "iphone" });
				if (plugin != null) {
					plugin.setAppVersionToSession();
				}

				// 标记不是用QQ或微信登录
				SharedPreferences setting = PreferenceManager
						.getDefaultSharedPreferences(LoginViewActivity.current);
				// Every preference key in this class is built from this per-server suffix.
				String currentServerIndex = setting
						.getString("ServerIndex", "1");
				SharedPreferences.Editor editor = setting.edit();
				// Stored as the string "false"; loginSNSCallBack writes "true" under the same key.
				editor.putString("ISLoginBySns" + currentServerIndex, "false");
				editor.apply();
			} else {
				if (result == LoginResult.FAIL) {
					// Connector can suppress the failure toast, for example when it has already
					// shown its own message.
					if (!Connector.getInstance().isPreventAlert()) {
						String info = Config.getInstance().getCurrentContext()
								.getString(R.string.LOGIN_FAIL_TEXT);
						Toast.makeText(LoginViewActivity.current, info,
								Toast.LENGTH_LONG).show();
					}
				} else if (result == LoginResult.NEEDLOGINWINDOW) {
					String info = Config.getInstance().getCurrentContext()
							.getString(R.string.USERNAME_NOT_NULL);
					Toast.makeText(LoginViewActivity.current, info,
							Toast.LENGTH_LONG).show();
				} else if (result == LoginResult.OFFLINE && !needOfflineFunc) {
					String info = Config.getInstance().getCurrentContext()
							.getString(R.string.NETWORK_NOT_CONNECT_HINT);
					Toast.makeText(LoginViewActivity.current, info,
							Toast.LENGTH_SHORT).show();
				}
			}
			if (!needOfflineFunc) {
				if (result == LoginResult.SUCCEED
						|| result == LoginResult.ALREADY)
					return true;
				return false;
			} else {
				if (result == LoginResult.SUCCEED
						|| result == LoginResult.ALREADY
						|| result == LoginResult.OFFLINE)
					return true;
				return false;
			}

		} catch (IOException e) {
			Toast.makeText(LoginViewActivity.current, e.getMessage(),
					Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			Toast.makeText(LoginViewActivity.current, e.getMessage(),
					Toast.LENGTH_LONG).show();
		} finally {
			Utility.post(new Runnable() { // change UI thread
			
						@Override
						public void run() {
							Context context = Config.getInstance()
									.getCurrentContext();
							if (context instanceof LoginViewActivity) {
								LoginViewActivity currentContext = (LoginViewActivity) context;
								currentContext.showOrHideLoading(false);
							}
						}
					});
		}
		// Reached only after a caught exception, because both branches above return.
		return false;
	}

	/**
	 * Does nothing, and shows no dialog, unless the current context is a LoginViewActivity; the
	 * result arrives later through loginQQCallBack.
	 */
	@JavascriptInterface
	public void loginQQ() {
		Context context = Config.getInstance().getCurrentContext();
		if (context instanceof LoginViewActivity) {
			LoginViewActivity currentContext = (LoginViewActivity) context;
			currentContext.showProgressDialog();
			SNSManager.sharedSNSManager().loginQQ(currentContext, this);
		}
	}

	/**
	 * Same flow as loginQQ, but for WX; the result arrives through loginWXCallBack.
	 */
	@JavascriptInterface
	public void loginWX() {
		Context context = Config.getInstance().getCurrentContext();
		if (context instanceof LoginViewActivity) {
			LoginViewActivity currentContext = (LoginViewActivity) context;
			currentContext.showProgressDialog();
			SNSManager.sharedSNSManager().loginWX(currentContext, this);
		}
	}

	@Override
	public void loginQQCallBack() {
		// The type string lets loginSNSCallBack tell the two providers apart.
		loginSNSCallBack("QQ");
	}

	@Override
	public void loginWXCallBack() {
		loginSNSCallBack("WX");
	}

	/**
	 * 第三方登录回调
	 * 
	 * @param type
	 *            当前回调的第三方类型,QQ微信
	 */
	public void loginSNSCallBack(String type) {
		// Reads the identity that SNSManager stored in its current fields before it called back.
		SNSManager sns = SNSManager.sharedSNSManager();
		String username = sns.currentUserId;
		String userName = sns.currentUserName;
		String userAlias = sns.currentUserAlias;
		// Only SUCCEED sets this, so unlike login(), ALREADY and OFFLINE do not save user data or
		// open the main view here.
		boolean res = false;
		try {
			// login action
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null) {
				if (!plugin.isUninstallOldVersion()) {
					Toast.makeText(LoginViewActivity.current,
							"请先卸载旧版本", Toast.LENGTH_LONG).show();
					plugin.onCreateLoginViewActivity();
					// This return skips the hideProgressDialog call further down, so the dialog is
					// closed here; the finally block still hides the loading view.
					LoginViewActivity.current.hideProgressDialog();
					return;
				}
			}
			Utility.post(new Runnable() { // change UI thread
				
						@Override
						public void run() {
							Context context = Config.getInstance()
									.getCurrentContext();
							if (context instanceof LoginViewActivity) {
								LoginViewActivity currentContext = (LoginViewActivity) context;
								currentContext.showOrHideLoading(true);
							}
						}
					});
			LoginResult result = Connector.getInstance().login(username,
					userName, userAlias);
			boolean needOfflineFunc = true;
			if (plugin != null) {
				needOfflineFunc = plugin.needOffineFunc();
			}
			if (result == LoginResult.SUCCEED) {
				res = true;
				// As in login(), a failure in this call goes to the catch blocks after res has
				// already been set to true, so the user data is still saved.
				Connector
						.getInstance()
						.remoteInvoke(
								"StateService",
								"setSessionAttribute",
								new Object[] { "mobileClientType", "iphone" });
				if (plugin != null) {
					plugin.setAppVersionToSession();
				}
			} else {
				res = false;
				if (result == LoginResult.FAIL) {
					if (!Connector.getInstance().isPreventAlert()) {
						String info = Config.getInstance().getCurrentContext()
								.getString(R.string.LOGIN_FAIL_TEXT);
						Toast.makeText(LoginViewActivity.current, info,
								Toast.LENGTH_LONG).show();
					}
				} else if (result == LoginResult.NEEDLOGINWINDOW) {
					String info = Config.getInstance().getCurrentContext()
							.getString(R.string.USERNAME_NOT_NULL);
					Toast.makeText(LoginViewActivity.current, info,
							Toast.LENGTH_LONG).show();
				} else if (result == LoginResult.OFFLINE) {
					if (!needOfflineFunc) {
						String info = Config.getInstance().getCurrentContext()
								.getString(R.string.NETWORK_NOT_CONNECT_HINT);
						Toast.makeText(LoginViewActivity.current, info,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (IOException e) {
			Toast.makeText(LoginViewActivity.current, e.getMessage(),
					Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			Toast.makeText(LoginViewActivity.current, e.getMessage(),
					Toast.LENGTH_LONG).show();
		} finally {
			Utility.post(new Runnable() { // change UI thread
				
						@Override
						public void run() {
							Context context = Config.getInstance()
									.getCurrentContext();
							if (context instanceof LoginViewActivity) {
								LoginViewActivity currentContext = (LoginViewActivity) context;
								currentContext.showOrHideLoading(false);
							}
						}
					});
		}

		// The unchecked cast requires the current context to be a LoginViewActivity when the
		// callback arrives.
		Context context = Config.getInstance().getCurrentContext();
		LoginViewActivity currentContext = (LoginViewActivity) context;
		currentContext.hideProgressDialog();

		// 保存用户信息
		if (res) {
			// Saves the SNS identity per server under the keys UserID, UserName and UserAliase
			// (spelled this way), then opens the main view.
			SharedPreferences setting = PreferenceManager
					.getDefaultSharedPreferences(LoginViewActivity.current);
			SharedPreferences.Editor editor = setting.edit();
			String currentServerIndex = setting
					.getString("ServerIndex", "1");
			editor.putString("UserID" + currentServerIndex, username);
			editor.putString("UserName" + currentServerIndex,
					userName);
			editor.putString("UserAliase" + currentServerIndex,
					userAlias);

			// 标记用户是用QQ或微信登录
			editor.putString("ISLoginBySns" + currentServerIndex, "true");

			editor.apply();

			openMainView();
			if ("QQ".equals(type)) {

			} else if ("WX".equals(type)) {

			}
		}

	}

	@JavascriptInterface
	public String remoteInvoke(String service, String methodName,
			String[] strings) {
		// Returns the server's raw result as a string only while connected; it returns null when
		// disconnected or after an exception, so the page must handle null.
		try {
			if (Connector.getInstance().isConnected()) {
				return Connector.getInstance()
						.remoteInvoke(service, methodName, strings)
						.getOriginalResult().toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@JavascriptInterface
	public boolean isOffline() {
		// Counts as offline when there is no network or when the last connection attempt timed
		// out.
		return !Connector.checkNetWorkStatus()
				|| Connector.getInstance().isConnectTimeout();
	}

	@JavascriptInterface
	public String getUserName() {
		// If nothing has been saved for this server, it falls back to a string resource that
		// Utility.getDefaultUserNameRes picks for the index.
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		return setting.getString(
				"UserName"
						+ currentServerIndex,
				Config.getInstance()
						.getCurrentContext()
						.getString(Utility.getDefaultUserNameRes(currentServerIndex)));
	}

	@JavascriptInterface
	public String getUserAlias() {
		return Config.getInstance().getUserAlias();
	}

	@JavascriptInterface
	public String getPassword() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		return setting.getString(
				"Password"
						+ currentServerIndex,
				Config.getInstance()
						.getCurrentContext()
						.getString(Utility.getDefaultPasswordRes(currentServerIndex)));
	}

	@JavascriptInterface
	public String getNeedPassword() {
		// The key is the bare server index with no prefix; saveNeedPassword writes the same key,
		// and the default is "".
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		return setting.getString("" + currentServerIndex, "");
	}

	@JavascriptInterface
	public String getGueturePassword() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		return setting.getString(
				"GuesturePassword"
						+ currentServerIndex, "");
	}

	@JavascriptInterface
	public String getCanTryTimes() {
		// Kept as a string (default "5") because updateCanTryTimes stores the count in string
		// form.
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		return setting.getString(
				"CanTryTimes"
						+ currentServerIndex, "5");
	}

	@JavascriptInterface
	public String getLoginMode() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		return setting.getString(
				"LoginMode" + currentServerIndex, "UsernameLogin");
	}

	@JavascriptInterface
	public boolean isSavePassword() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		return setting.getBoolean(
				"SavePassword"
						+ currentServerIndex, false);
	}

	@JavascriptInterface
	public void saveUserInfo(String name, String password, boolean isSave) {
		// Uses commit, which writes synchronously, where the login paths use apply; the values are
		// read back by getUserName, getPassword and isSavePassword.
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("UserName"
				+ currentServerIndex, name);
		editor.putString("Password"
				+ currentServerIndex, password);
		editor.putBoolean("SavePassword" +
				currentServerIndex, isSave);
		editor.commit();
	}

	@JavascriptInterface
	public void saveGueturePassword(String gesturePassword) {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("GuesturePassword"
				+ currentServerIndex, gesturePassword);
		editor.commit();
	}

	@JavascriptInterface
	public void saveNeedPassword(String needPassword) {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.putString(""
				+ currentServerIndex, needPassword);
		editor.commit();
	}

	@JavascriptInterface
	public void updateCanTryTimes(int canTryTimes) {
		// The count is stored first, so getCanTryTimes already returns the new value when the
		// plugin is notified.
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.putString(
				"CanTryTimes" +
						currentServerIndex, canTryTimes + "");
		editor.commit();
		// At zero or below, the plugin is told which user ran out of tries; getUserName may return
		// the resource default if no name has been saved.
		if (canTryTimes <= 0) {
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null) {
				plugin.afterMaxLoginFail(getUserName());
			}
		}
	}

	@JavascriptInterface
	public void updateLoginMode(String loginMode) {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String currentServerIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.putString(
				"LoginMode" + currentServerIndex,
				loginMode);
		editor.commit();
	}

	/**
	 * This and the other navigation methods delegate to the static LoginViewActivity.current,
	 * which must be set.
	 */
	@JavascriptInterface
	public void openMainView() {
		LoginViewActivity.current.openMainView();
	}

	@JavascriptInterface
	public void openSettings() {
		LoginViewActivity.current.openSettings();
	}

	@JavascriptInterface
	public void openAbout() {
		LoginViewActivity.current.openAbout();
	}

	@JavascriptInterface
	public void doExit() {
		LoginViewActivity.current.doExit();
	}

	@JavascriptInterface
	public String getServerUrl() {
		return Connector.getInstance().getUrl();
	}

	@JavascriptInterface
	public String getAppVersion() {
		// Joins two string resources into one version label.
		String version = Config.getInstance().getCurrentContext()
				.getString(R.string.VERSION);
		version += Config.getInstance().getCurrentContext()
				.getString(R.string.version_l);
		return version;
	}

	@JavascriptInterface
	public String getAppBuildTime() {
		String buildDate = Config.getInstance()
				.getCurrentContext()
				.getString(R.string.version_d);
		// Keeps the text before the first space, so "abc def" becomes "abc"; a value with no space
		// makes indexOf return -1, and substring then throws.
		buildDate = buildDate.substring(0, buildDate.indexOf(" "));
		return Config.getInstance().getCurrentContext()
				.getString(R.string.BULID_TIME) + buildDate;
	}
}
