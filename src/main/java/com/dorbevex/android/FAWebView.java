package com.dorbevex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorbevex.android.internal.utils.Ln;

/**
 * WebView to be displayed in InApp
 */
public class FAWebView extends WebView {

	private static final String TAG = FAWebView.class.getName();

	/**
	 * Creates WebView instance and calls setFaWebViewProperties.
	 * @param context
	 */
	public FAWebView(final Context context) {
		super(context);
		setFaWebViewProperties();
	}

	/**
	 * Creates WebView instance and calls setFaWebViewProperties.
	 * @param context
	 * @param attrs
	 */
	public FAWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setFaWebViewProperties();

	}

	/**
	 * Creates WebView instance and calls setFaWebViewProperties.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public FAWebView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		setFaWebViewProperties();
	}

	/**
	 * Sets WebView properties.
	 */
	@SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
	private void setFaWebViewProperties() {
		// JavaScript is switched on only together with the bridge. Below API 17 the page runs
		// without JavaScript and the methods below cannot be called from it.
		if (Build.VERSION.SDK_INT
				// 'addJavascriptInterface' is only enabled on Android 17 and
				// above
				>= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.getSettings().setJavaScriptEnabled(true);
			// Exposes this view to page scripts as window.DorbeVex. From API 17 only methods
			// marked @JavascriptInterface can be reached.
			this.addJavascriptInterface(this, "DorbeVex");
		} else {
			Ln.w(TAG,
					"WebView#addJavascriptInterface is disabled for Android SDK Version < 17. See http://developer.android.com/reference/android/webkit/WebView.html#addJavascriptInterface(java.lang.Object, java.lang.String)");
		}
	}

	/**
	 * expose DorbeVex#logEvent to JavaScript Interface
	 * 
	 * @param name
	 *            The name of your app event
	 * @param details
	 *            The details of your app event
	 */
	@JavascriptInterface
	public void logEvent(final String name, final String details) {
		// Details is passed through even when null, so the library still wraps it before logging.
		DorbeVex.logEvent(name, details);
		Ln.d(TAG, "Call from JS code of DorbeVex#logEvent done with params "
				+ name + " and " + details);
	}

	/**
	 * expose DorbeVex#logEvent to JavaScript Interface
	 * 
	 * @param name
	 *            The name of your app event
	 */
	@JavascriptInterface
	public void logEvent(final String name) {
		// JavaScript calls with one argument land here and are sent on with null details.
		logEvent(name, null);
	}

	/**
	 * expose DorbeVex#logError to JavaScript Interface
	 * 
	 * @param name
	 *            The name of your app error
	 * @param details
	 *            The details of your app error
	 */
	@JavascriptInterface
	public void logError(final String name, final String details) {
		DorbeVex.logError(name, details);
		Ln.d(TAG, "Call from JS code of DorbeVex#logError done with params "
				+ name + " and " + details);
	}

	/**
	 * expose DorbeVex#logError to JavaScript Interface
	 * 
	 * @param name
	 *            The name of your app error
	 */
	@JavascriptInterface
	public void logError(final String name) {
		logError(name, null);
	}

	/**
	 * expose DorbeVex#registerGcm to JavaScript Interface
	 */
	@JavascriptInterface
	public void faRegisterForPush() {
		// Uses the context stored by DorbeVex.init, not this view's context.
		DorbeVex.registerGcm();
		Ln.d(TAG, "Call from JS code of DorbeVex#registerGcm");
	}
}
