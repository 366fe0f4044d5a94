/*
 * Process-wide singleton that other classes read for the current Android Context and the active
 * plugin, instead of receiving them as arguments. Both are null until set, so setters must run
 * first, as LoginViewActivity.onCreate does. getUserAlias reads the alias saved for the selected
 * server from default SharedPreferences.
 */
package cn.com.quararix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.com.quararix.plugin.IQuararixPlugin;

public class Config {

	private static final Config instance = new Config();

	private Context currentContext;

	private IQuararixPlugin plugin;

	public static Config getInstance() {
		return instance;
	}

	public Context getCurrentContext() {
		return currentContext;
	}

	public void setCurrentContext(Context currentContext) {
		this.currentContext = currentContext;
	}

	public IQuararixPlugin getPlugin() {
		return plugin;
	}

	public void setPlugin(IQuararixPlugin plugin) {
		this.plugin = plugin;
	}

	public String getUserAlias() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(currentContext);
		// With nothing saved the index is "1", so the key read is "UserAliase1"; an alias that is
		// not stored gives an empty string.
		String currentServerIndex = setting.getString("ServerIndex", "1");
		return setting.getString("UserAliase" + currentServerIndex, "");
	}
}
