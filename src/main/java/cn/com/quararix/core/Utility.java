/*
 * Static helpers: post queues work on the main thread, and the resource helpers find a string id
 * by name for a server index, so "1" looks up default_username_1.
 */
package cn.com.quararix.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Utility {

	public static void post(Runnable runnable) {
		// The runnable is always queued, never run inline, even when the caller is already on the
		// main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static int getDefaultUserNameRes(String serverIndex) {
		return getStringRes("default_username_" + serverIndex);
	}

	public static int getDefaultPasswordRes(String serverIndex) {
		return getStringRes("default_password_" + serverIndex);
	}

	private static int getStringRes(String name) {
		Context context = Config.getInstance().getCurrentContext();
		// getIdentifier returns 0 when there is no string resource with that name.
		return context.getResources().getIdentifier(name, "string",
				context.getPackageName());
	}
}
