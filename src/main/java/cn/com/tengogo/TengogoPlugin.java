/*
 * Implements the plugin hooks with resources and default SharedPreferences taken from the Context
 * held in Config, which must be set first. At startup it checks whether the old_version_package
 * app is still installed and, if it is, opens the system uninstall screen. It also reads the
 * offline-support flag, sends the app version to the server session, and resets stored login data
 * after too many failures.
 */
package cn.com.tengogo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.plugin.IQuararixPlugin;

import java.io.IOException;

import org.json.JSONException;

public class TengogoPlugin implements IQuararixPlugin {

	private Context getContext() {
		return Config.getInstance().getCurrentContext();
	}

	@Override
	public boolean isUninstallOldVersion() {
		try {
			// Finding the package means the old app is still there, so the result is false; only a
			// NameNotFoundException counts as uninstalled.
			getContext().getPackageManager().getPackageInfo(
					getContext().getString(R.string.old_version_package), 0);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	@Override
	public void onCreateLoginViewActivity() {
		if (!isUninstallOldVersion()) {
			Uri uri = Uri.parse("package:"
					+ getContext().getString(R.string.old_version_package));
			// Only opens the uninstall screen and does not wait for it, so the old app can still
			// be present when onCreate returns.
			getContext().startActivity(new Intent(Intent.ACTION_DELETE, uri));
		}
	}

	@Override
	public boolean needOffineFunc() {
		return getContext().getResources().getBoolean(
				R.bool.need_offline_func);
	}

	@Override
	public void setAppVersionToSession() throws IOException, JSONException {
		// Goes through the shared Connector, so it carries that connector's session; an error
		// reply arrives as an IOException.
		Connector.getInstance().remoteInvoke("StateService",
				"setSessionAttribute",
				new Object[] { "appVersion", getContext().getString(R.string.version_l) });
	}

	@Override
	public void afterMaxLoginFail(String userName) {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// Every key gets the server index as a suffix, so with the default index the keys removed
		// are Password1, SavePassword1 and GuesturePassword1, and LoginMode1 is set.
		String currentServerIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.remove("Password" + currentServerIndex);
		editor.remove("SavePassword" + currentServerIndex);
		editor.remove("GuesturePassword" + currentServerIndex);
		editor.putString("LoginMode" + currentServerIndex, "UsernameLogin");
		// commit writes synchronously, so reads made right after this call already see the change.
		editor.commit();
	}
}
