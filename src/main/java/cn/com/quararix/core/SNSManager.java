/*
 * Signs in through SnsSdk for QQ or WeChat and keeps the returned id, name and alias in public
 * fields of one shared instance. It then calls the matching callback method synchronously, so the
 * callback can read the fields that were just set. Each sign-in overwrites the previous account.
 */
package cn.com.quararix.core;

import android.app.Activity;

import sns.SnsSdk;

public class SNSManager {

	private static SNSManager instance;

	public String currentUserId;

	public String currentUserName;

	public String currentUserAlias;

	public static synchronized SNSManager sharedSNSManager() {
		if (instance == null) {
			instance = new SNSManager();
		}
		return instance;
	}

	public void loginQQ(Activity activity, ISNSManagerCallBack callBack) {
		signIn(activity, "QQ");
		callBack.loginQQCallBack();
	}

	public void loginWX(Activity activity, ISNSManagerCallBack callBack) {
		signIn(activity, "WX");
		callBack.loginWXCallBack();
	}

	private void signIn(Activity activity, String platform) {
		// The array is read as id, name, alias; a null or shorter array throws before the callback
		// is reached.
		String[] account = SnsSdk.signIn(activity, platform);
		currentUserId = account[0];
		currentUserName = account[1];
		currentUserAlias = account[2];
	}
}
