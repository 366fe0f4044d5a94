/*
 * Stand-in for the QQ and WeChat sign-in SDKs, which can't be had here: it
 * answers at once with the platform's account (id, name, alias). A run may
 * set the account of a platform in ACCOUNTS.
 */
package sns;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class SnsSdk {

	public static final Map<String, String[]> ACCOUNTS = new HashMap<String, String[]>();

	static {
		ACCOUNTS.put("QQ", new String[] { "qq10001", "QQ用户", "小Q" });
		ACCOUNTS.put("WX", new String[] { "wx20001", "微信用户", "小微" });
	}

	public static String[] signIn(Activity activity, String platform) {
		return ACCOUNTS.get(platform);
	}
}
