/*
 * App-specific hooks reached through Config.getPlugin(): an old-version check, a startup action,
 * offline support, the session version and handling of repeated login failures.
 */
package cn.com.quararix.plugin;

import java.io.IOException;

import org.json.JSONException;

public interface IQuararixPlugin {

	boolean isUninstallOldVersion();

	void onCreateLoginViewActivity();

	boolean needOffineFunc();

	void setAppVersionToSession() throws IOException, JSONException;

	void afterMaxLoginFail(String userName);
}
