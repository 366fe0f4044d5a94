/*
 * Hosts the login screen: a WebView that loads local asset pages and gives their JavaScript a
 * UserService object. onCreate first stores this activity in the static current field and in
 * Config, then installs TengogoPlugin, loads login.html and lets the plugin run its startup check.
 * The page, progress-dialog and dialog-dismiss methods post their work to the main looper through
 * Utility.post, so callers on other threads may use them.
 */
package cn.com.quararix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.UserService;
import cn.com.quararix.core.Utility;
import cn.com.tengogo.R;
import cn.com.tengogo.TengogoPlugin;

public class LoginViewActivity extends Activity {

	/**
	 * Holds the most recently created instance and is never cleared, so it keeps pointing at this
	 * activity after finish().
	 */
	public static LoginViewActivity current;

	private WebView webView;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		// The context must be set before the plugin call below, because TengogoPlugin reads its
		// Context from Config.
		Config.getInstance().setCurrentContext(this);
		Config.getInstance().setPlugin(new TengogoPlugin());
		setContentView(R.layout.login_view);
		webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScript in the loaded pages reaches the bridge by this name, and the test looks it up
		// by the same name.
		webView.addJavascriptInterface(new UserService(), "UserService");
		webView.loadUrl("file:///android_asset/login.html");
		// Runs after the first page load has started; TengogoPlugin may open the system uninstall
		// screen from here.
		Config.getInstance().getPlugin().onCreateLoginViewActivity();
	}

	/**
	 * Unlike the other UI methods this touches the view directly, so it has to be called on the
	 * main thread.
	 */
	public void showOrHideLoading(boolean show) {
		findViewById(R.id.loading).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}

	public void showProgressDialog() {
		Utility.post(new Runnable() { // change UI thread

			@Override
			public void run() {
				// Only the latest dialog is kept in the field, so a second show before a hide
				// leaves the earlier dialog open.
				progressDialog = ProgressDialog.show(LoginViewActivity.this,
						null, "请稍候…");
			}
		});
	}

	public void hideProgressDialog() {
		Utility.post(new Runnable() { // change UI thread

			@Override
			public void run() {
				// Both runnables go through the same main-looper queue, so a show followed by a
				// hide from one thread runs in that order; a hide with no earlier show does
				// nothing.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	public void openMainView() {
		loadPage("main.html");
	}

	public void openSettings() {
		loadPage("settings.html");
	}

	public void openAbout() {
		loadPage("about.html");
	}

	public void doExit() {
		finish();
	}

	private void loadPage(final String page) {
		Utility.post(new Runnable() { // change UI thread

			@Override
			public void run() {
				webView.loadUrl("file:///android_asset/" + page);
			}
		});
	}
}
