/*
 * Holds one JavaScript-enabled WebView that loads an ad page sized to an aspect ratio and relays
 * the page's calls back to the host. Page calls reach AndroidBridge and are posted to the bridge's
 * own Handler. From there they become Messages on the handler given through setHandler, each with
 * a numeric what code and a string or JSON payload, so setHandler must run before the page makes
 * such calls. loadingEnd sets loadingEnded and calls manager.j(). onShown sets shown and calls the
 * page's shown() function. The WebView is destroyed when the view is detached.
 */
package com.rentanix.adlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class AdlibPreInterstitialView extends LinearLayout {

	/**
	 * Both flags are set to true in this class and never reset.
	 */
	boolean loadingEnded = false;
	boolean shown = false;

	private Handler handler;
	private AdlibManager manager = null;
	private int width, height;
	private int maxHeight;
	private String url = null;
	/**
	 * The layout also holds the WebView through addView, so it stays reachable while attached. The
	 * reference is nulled after clearWebView.
	 */
	private WeakReference<NonLeakingWebView> webView = null;

	public AdlibPreInterstitialView(Context context) {
		super(context);
	}

	/**
	 * maxWidth and maxHeight are in dp. Example: 320 x 480 with a 300 x 250 ad gives 320 / 300 *
	 * 250 = 266, so height is 266. A 300 x 600 ad gives 640, which is capped at 480 while width
	 * stays 320.
	 */
	public AdlibPreInterstitialView(Context context, String url, int maxWidth, int maxHeight, int iwidth, int iheight, AdlibManager _manager) {
		super(context);
		manager = _manager;
		this.url = url;
		this.width = maxWidth;
		this.height = maxHeight;
		this.maxHeight = maxHeight;

		// webView is still null here, so only removeAllViews takes effect.
		clearWebView();

		int _height = (int) ((float) width / iwidth * iheight);

		height = _height > maxHeight ? maxHeight : _height;

		int layout_width = dpToPx(width);
		int layout_height = dpToPx(height);
		setLayoutParams(new LayoutParams(layout_width, layout_height));

		webView = new WeakReference<NonLeakingWebView>(new NonLeakingWebView(context));
		webView.get().setBackgroundColor(0xff000000);
		webView.get().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.get().setHorizontalScrollBarEnabled(false);
		webView.get().setVerticalScrollBarEnabled(false);
		webView.get().getSettings().setJavaScriptEnabled(true);
		webView.get().setWebViewClient(new ViewClient());
		webView.get().setWebChromeClient(new ChromeClient());
		webView.get().addJavascriptInterface(new AndroidBridge(), "gotoAds");

		webView.get().setLayoutParams(new LayoutParams(layout_width, layout_height));
		webView.get().loadUrl(this.url);

		addView(webView.get());

	}

	/**
	 * Full-screen variant sized in pixels from the default display, which requires context to be
	 * an Activity. Example: on a 1080 x 1920 screen, a 320 x 480 ad gives 1620, which fits, so the
	 * layout is 1080 x 1620. A 300 x 600 ad gives 2160, which exceeds 1920, so the width becomes
	 * 1920 / 600 * 300 = 960.
	 */
	public AdlibPreInterstitialView(Context context, String url, int iwidth, int iheight, AdlibManager _manager) {
		super(context, null);
		setBackgroundColor(0xff000000);
		manager = _manager;
		this.url = url;

		clearWebView();

		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		// This local variable shadows the manager field, which was already assigned above.
		WindowManager manager = ((Activity)context).getWindowManager();
		Display display = manager.getDefaultDisplay();
		int maxWidth = display.getWidth();
		int maxHeight = display.getHeight();

		// fit the ad's aspect ratio into the screen; width and height are kept in dp
		int _height = (int) ((float) maxWidth / iwidth * iheight);
		if (_height > maxHeight) {
			maxWidth = (int) ((float) maxHeight / iheight * iwidth);
		} else {
			maxHeight = _height;
		}
		// width and height are stored in dp for setWidthAndHeight, while the layout params below
		// stay in pixels.
		width = pxToDp(maxWidth);
		height = pxToDp(maxHeight);

		setLayoutParams(new LayoutParams(maxWidth, maxHeight));

		webView = new WeakReference<NonLeakingWebView>(new NonLeakingWebView(context));
		webView.get().setBackgroundColor(0xff000000);
		webView.get().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.get().setHorizontalScrollBarEnabled(false);
		webView.get().setVerticalScrollBarEnabled(false);
		webView.get().getSettings().setJavaScriptEnabled(true);
		webView.get().setWebViewClient(new ViewClient());
		webView.get().setWebChromeClient(new ChromeClient());
		webView.get().addJavascriptInterface(new AndroidBridge(), "gotoAds");

		webView.get().setLayoutParams(new LayoutParams(maxWidth, maxHeight));
		webView.get().loadUrl(this.url);

		addView(webView.get());

	}

	/**
	 * The WebView is removed before destroy, then cleared and nulled so later checks see no view.
	 * The method is final, so the constructors always call this version.
	 */
	protected final void clearWebView() {
		if (webView != null && webView.get() != null) {
			removeView(webView.get());
			webView.get().destroy();
			webView.clear();
			webView = null;
		}
		removeAllViews();
	}


	public void setHandler(Handler aHandler){
		handler = aHandler;
	}

	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Example at density 2.0: 100 dp gives 200 px. pxToDp truncates, so 1081 px gives 540 dp.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	private int pxToDp(int px) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) (px / displayMetrics.density);
	}

	public final void onShown() {
		// The flag is set even when there is no WebView to notify.
		shown = true;

		if (webView != null && webView.get() != null) {

			webView.get().loadUrl("javascript:shown()");

		}

	}

	final class ChromeClient extends WebChromeClient {
		private ChromeClient() {}
	}

	final class ViewClient extends WebViewClient {
		private ViewClient() {}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation stays in this WebView instead of opening another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling means a page with a certificate error does not load.
			handler.cancel();
		}
	}

	public class AndroidBridge {

		private final Handler handler;

		public AndroidBridge() {
			// JavascriptInterface methods run on a WebView background thread, so each one posts
			// its work to this Handler, which belongs to the thread that built the bridge.
			handler = new Handler();
		}

		@JavascriptInterface
		public void onReady() {
			handler.post(new Runnable() {
				public final void run() {
					try {
						// Once clearWebView has nulled the reference, the resulting exception is
						// swallowed by the empty catch.
						if (webView.get() != null)
							webView.get().loadUrl("javascript:setWidthAndHeight(" + width + "," + height + ")");
					} catch (Exception ex) {}
				}
			});
		}

		@JavascriptInterface
		public void loadingEnd() {
			handler.post(new Runnable() {
				public final void run() {
					loadingEnded = true;
					manager.j();
				}
			});
		}

		@JavascriptInterface
		public void close() {
			handler.post(new Runnable() {
				public final void run() {
					// close sends only the what code 10, with no payload.
					AdlibPreInterstitialView.this.handler.sendEmptyMessage(10);
				}
			});
		}

		@JavascriptInterface
		public void www(final String url) {
			handler.post(new Runnable() {
				public final void run() {
					// www, banner and go all send what 20 with their string argument as obj.
					Message msg = Message.obtain(AdlibPreInterstitialView.this.handler, 20, url);
					AdlibPreInterstitialView.this.handler.sendMessage(msg);
				}
			});
		}

		@JavascriptInterface
		public void banner(final String adtag) {
			handler.post(new Runnable() {
				public final void run() {
					Message msg = Message.obtain(AdlibPreInterstitialView.this.handler, 20, adtag);
					AdlibPreInterstitialView.this.handler.sendMessage(msg);
				}
			});
		}

		@JavascriptInterface
		public void go(final String adtag) {
			handler.post(new Runnable() {
				public final void run() {
					Message msg = Message.obtain(AdlibPreInterstitialView.this.handler, 20, adtag);
					AdlibPreInterstitialView.this.handler.sendMessage(msg);
				}
			});
		}

		@JavascriptInterface
		public void go2(final String link, final String adtag, final String type) {
			handler.post(new Runnable() {
				public final void run() {
					// For a non-empty link, e is given a Handler whose handleMessage is empty, and
					// a(link, null) is called on it.
					if (link != null && !link.equals("")) {
						Handler aHandler = new Handler() {
							public final void handleMessage(Message msg) {
							}
						};
						e r = new e(aHandler);
						r.a(link, null);

					}
					// type must be non-null. "www" sends what 30, and any other value sends what
					// 20, both with adtag as obj.
					if (type.equals("www")) {
						Message msg = Message.obtain(AdlibPreInterstitialView.this.handler, 30, adtag);
						AdlibPreInterstitialView.this.handler.sendMessage(msg);

					} else {
						Message msg = Message.obtain(AdlibPreInterstitialView.this.handler, 20, adtag);
						AdlibPreInterstitialView.this.handler.sendMessage(msg);
					}
				}
			});
		}

		@JavascriptInterface
		public void go3(final String link) {
			handler.post(new Runnable() {
				public final void run() {
					// Sends what 40 with the link as obj.
					Message msg = Message.obtain(AdlibPreInterstitialView.this.handler, 40, link);
					AdlibPreInterstitialView.this.handler.sendMessage(msg);
				}
			});
		}

		@JavascriptInterface
		public void goVideo(final String videoUrl, final String adTag) {
			handler.post(new Runnable() {
				public final void run() {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("url", videoUrl);
						// A null adTag is stored as "" so the JSON always has both "url" and
						// "return". On a JSONException, no message is sent.
						if(adTag == null) {
							jsonObject.put("return", "");
						}else {
							jsonObject.put("return",adTag);
						}
						Message msg = Message.obtain(AdlibPreInterstitialView.this.handler, 50, jsonObject);
						AdlibPreInterstitialView.this.handler.sendMessage(msg);
					} catch (JSONException e) {}
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The WebView is destroyed before the superclass finishes detaching.
		clearWebView();
		super.onDetachedFromWindow();
	}
}
