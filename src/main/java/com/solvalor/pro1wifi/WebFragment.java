/*
 * Hosts a WebView that loads a page given by the "url" argument, or the control URL from URLs when
 * there is none, and exposes two JavaScript bridges to it. Page-load callbacks drive the
 * BusyIndicator overlay and show a retry dialog on load or SSL errors. After each finished load, a
 * stored push registration id is written once into the page's localStorage, and the page's
 * "jobs:restart" event is fired; onResume fires that event too. The flip button dumps the page
 * HTML to the HtmlViewer bridge, clears the back stack and swaps in a LoginFragment.
 */
package com.solvalor.pro1wifi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.solvalor.widgets.BusyIndicator;

import dataTypes.URLs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebFragment extends Fragment {

	private static final String TAG = "WebFragment";
	private BusyIndicator busyInd;
	private View busyLayout;
	private WebView mWebView;
	/**
	 * Filled by setArguments, defaulted in onCreateView when still null, and reloaded by the error
	 * dialog's retry button.
	 */
	public String url;
	public WebFragment() {
	}
	@Override
	public void setArguments(Bundle b) {
		super.setArguments(b);
		// Storing the URL here lets onCreateView load it without reading getArguments.
		url = b.getString("url");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private Button flipButton;
	boolean isTip;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saveInstanceState) {

		View v = inflater.inflate(R.layout.fragment_webview, container, false);
		
		AppDelegate.myLog("creating WebFragment");
		mWebView = (WebView) v.findViewById(R.id.fragment_wv);
		busyInd = (BusyIndicator) v.findViewById(R.id.progressSpinner);
		busyLayout = v.findViewById(R.id.busyLayout);

		// JavaScript must be on for the bridges below and for the javascript: URLs injected after
		// page loads to run.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAllowContentAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient()); // for alerts
		// The name "HtmlViewer" must match the window.HtmlViewer call in the flip button's script.
		mWebView.addJavascriptInterface(new MyJavaScriptInterface(getActivity()), "HtmlViewer");
		// Pages reach this bridge as window.AndroidPushNotificationsJsInterface, the class's
		// simple name.
		mWebView.addJavascriptInterface(new AndroidPushNotificationsJsInterface(), AndroidPushNotificationsJsInterface.class.getSimpleName());
		// Clearing cache and history on every view creation makes each creation fetch the page
		// fresh.
		mWebView.clearCache(true);
		mWebView.clearHistory();

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDomStorageEnabled(true);

		if (url == null){
			url = URLs.getInstance().getControlUrl(); // default url
		}

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				// Each navigation shows the overlay; startShowingBusyIndicator does nothing if the
				// spinner is already running.
				busyInd.startShowingBusyIndicator();
				busyLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				busyInd.stopShowingBusyIndicator();
				busyLayout.setVisibility(View.GONE);

				// An empty default means no registration id is stored yet, which the check below
				// treats as nothing to send.
				String regId = Application
						.getPreferences()
						.getString(
								Application
										.getPrefKey(R.string.gcm_registration_id),
								"");
				boolean hasRegistered = Application
						.getPreferences()
						.getBoolean(
								Application.getPrefKey(R.string.gcm_registered),
								false);

				// Runs only when an id exists and has not been handed over yet, e.g. id "abc" with
				// gcm_registered false injects once, then the flag blocks later loads.
				if (!TextUtils.isEmpty(regId) && !hasRegistered) {
					mWebView.loadUrl("javascript:localStorage.setItem(\"push_token\", \""
							+ regId + "\")");
					mWebView.loadUrl("javascript:localStorage.setItem(\"push_platform\", \"ANDROID\")");
					mWebView.loadUrl("javascript:localStorage.setItem(\"push_enabled\", \"TRUE\")");
					// The token, platform and enabled values must be in localStorage before the
					// page is told the token changed.
					mWebView.loadUrl("javascript:cep.app.pushTokenUpdated()");

					SharedPreferences.Editor edit = Application
							.getPreferences().edit();
					// Set after injecting, so the token is pushed to the page at most once until
					// the flag is cleared elsewhere.
					edit.putBoolean(Application.getPrefKey(R.string.gcm_registered),true);
					edit.apply();
				}

				// evaluateJavascript exists only from KitKat, so older devices run the same script
				// through a javascript: URL.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					mWebView.loadUrl("javascript:cep.app.vent.trigger('jobs:restart')");
				}
				else {
					mWebView.evaluateJavascript("cep.app.vent.trigger('jobs:restart')", null);
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Hiding the overlay first keeps the spinner from running behind the dialog.
				super.onReceivedError(view, errorCode, description, failingUrl);
				busyInd.stopShowingBusyIndicator();
				busyLayout.setVisibility(View.GONE);

				// show error msg
				showErrorDialog(
						"Oops, something went wrong.",
						Application.getAppContext().getResources()
								.getString(R.string.loading_web_view_err));
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {

				// The default SSL handling cancels the load, so the page does not continue; the
				// dialog offers a retry.
				super.onReceivedSslError(view, handler, error);

				busyInd.stopShowingBusyIndicator();
				busyLayout.setVisibility(View.GONE);

				showErrorDialog(
						"Oops, something went wrong.",
						Application.getAppContext().getResources()
								.getString(R.string.loading_web_view_err));
			}

		});

		mWebView.loadUrl(url);

		flipButton = (Button) v.findViewById(R.id.webviewFlipButton);
		flipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Looked up before the back stack is popped so that an existing LoginFragment can
				// still be removed in the transaction.
				Fragment old = getFragmentManager().findFragmentByTag(
						LoginFragment.class.getName());
				Fragment fragment = new LoginFragment();
				Bundle b = new Bundle();
				b.putBoolean("hasflippedBefore", true);
				fragment.setArguments(b);
				// Sends the whole document's markup back to MyJavaScriptInterface.showHTML.
				String script = "javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');";
				mWebView.loadUrl(script);
				// Popping with a null name and INCLUSIVE empties the entire back stack, so the
				// login screen becomes the root.
				getFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);

				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.flip_right_in,
						R.animator.flip_right_out);
				if (old != null)
					transaction.remove(old);
				// Tagging with the class name is what lets the lookup above find this
				// LoginFragment on a later flip.
				transaction.replace(R.id.main_activity, fragment, fragment
						.getClass().getName());
				transaction.commit();

			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setPastPointOfNoReturn(false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mWebView.loadUrl("javascript:cep.app.vent.trigger('jobs:restart')");
		}
		else {
			mWebView.evaluateJavascript("cep.app.vent.trigger('jobs:restart')", null);
		}
	}

	/**
	 * Does nothing once the fragment is detached, since there is no activity to build the dialog
	 * on; retry reloads the url field, not the URL that failed.
	 */
	private void showErrorDialog(String title, String message) {
		if (getActivity() != null) {
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(
					getActivity());
			dialogbuilder.setTitle("Oops, Something went wrong.");
			dialogbuilder.setMessage(message);
			dialogbuilder.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							dialogInterface.dismiss();
						}
					});

			dialogbuilder.setPositiveButton("retry",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							mWebView.loadUrl(url);
						}
					});

			AlertDialog alert = dialogbuilder.create();
			alert.show();
		}
	}

	/**
	 * Lets page script persist whether push notifications are enabled.
	 */
	public class AndroidPushNotificationsJsInterface {
		@JavascriptInterface
		public void setNotificationPreference(boolean enabled) {
			SharedPreferences prefs = Application.getPreferences();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(
					Application.getPrefKey(R.string.gcm_enabled), enabled);
			// commit writes synchronously on the JavaScript bridge thread, unlike the apply used
			// in onPageFinished.
			editor.commit();
		}
	}

	class MyJavaScriptInterface {

		private Context ctx;

		MyJavaScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Called from page script with the document markup; it only logs, so nothing else depends
		 * on its result.
		 */
		@JavascriptInterface
		public void showHTML(String someHTML) {
			Log.d("debug - html", "html = " + someHTML);

			// one pattern
			String divPatternString = "<div id=\"(.*?)\">";

			// Inputs of 80 characters or fewer are logged but not scanned; for "<div id=\"main\">"
			// within longer text, "main" is logged.
			if (someHTML.length() > 80) {
				Pattern pattern = Pattern.compile(divPatternString);
				Matcher matcher = pattern.matcher(someHTML);

				while (matcher.find()) {
					String s1 = matcher.group(1);
					Log.d("debug - regex", "s = " + s1);
				}
			}

		}

		@JavascriptInterface
		public void setWebParam(String paramName, String paramValue) {
		}
	}

}
