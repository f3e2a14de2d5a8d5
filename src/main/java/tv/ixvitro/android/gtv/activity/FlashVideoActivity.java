/*
 * Plays a server-hosted video page in a WebView and returns how playback ended. onCreate builds
 * the page URL from intent extras, enables JavaScript and plugins, and exposes the appvideo
 * bridge. Through that bridge the page reports a stop position or completion, which sets the
 * activity result and finishes. Requests for the viewer page are fetched again by the client with
 * an app-specific user agent, and a failed fetch shows an error dialog that closes the activity.
 * The WebView follows the activity lifecycle and is torn down in onDestroy.
 */
package tv.ixvitro.android.gtv.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.constant.MovieResult;
import tv.ixvitro.android.gtv.utils.AppUtils;
import tv.ixvitro.android.gtv.utils.CryptUtils;

public class FlashVideoActivity extends Activity {
	private WebView webView;
	/**
	 * Set in onCreate before the first load and read by FlashWebViewClient on the loader thread;
	 * stays null when onCreate takes the error path.
	 */
	private String useragent;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("FlashMovie", "FlashVideoActivity onCreate");
		super.onCreate(savedInstanceState);
		String gtvid = getIntent().getStringExtra("gtvid");
		String gtvsession = getIntent().getStringExtra("gtvsession");
		String host = getIntent().getStringExtra("host");
		Boolean onair = getIntent().getBooleanExtra("onair", false);
		// Only empty values take the error path; an absent extra is null here and goes on to the
		// URL branch.
		if ("".equals(gtvid) || "".equals(gtvsession) || "".equals(host)) {
			setContentView(R.layout.activity_flash_video);
			showErrorDialog();
		} else {
			String dev_id = CryptUtils.md5(getResources().getString(R.string.developer_id));
			webView = new WebView(this);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new FlashWebViewClient());
			webView.setWebChromeClient(new WebChromeClient());
			JavaScript jscript = new JavaScript();
			// Page script reaches JavaScript's methods as window.appvideo; WebView calls them on a
			// background thread, not the main one.
			webView.addJavascriptInterface(jscript, "appvideo");
			Log.i("FLASHSHOW", "host:" + host + ",gtvid'" + gtvid + "'");
			// The WebView's default agent with the app version name appended in parentheses; every
			// intercepted viewer request sends it.
			useragent = webView.getSettings().getUserAgentString() + " IxvitroTvApp(" + AppUtils.getVersionName(this) + ")";
			String htmlpath = "http://" + host + "/viewer/androidapp.ixvitro?gtvid=" + gtvid + "&gtvsession=" + gtvsession + "&dev_id=" + dev_id;
			if (onair) {
				htmlpath = htmlpath + "&onair=true&time=now";
			}
			webView.loadUrl(htmlpath);
			setContentView(webView);
		}
	}

	@Override
	public void
	onResume() {
		Log.i("FlashMovie", "FlashVideoActivity onResume");
		super.onResume();
		if (webView != null) {
			webView.onResume();
			webView.resumeTimers();
		}
	}

	@Override
	public void
	onPause() {
		Log.i("FlashMovie", "FlashVideoActivity onPause");
		super.onPause();
		if (webView != null) {
			webView.onPause();
			webView.pauseTimers();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i("FlashMovie", "FlashVideoActivity onDestroy");
		if (webView != null) {
			destroywebview();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.i("FLASHSHOW", "flash streaming movie stop");
		// With page content taller than 10, back only asks the page's stopMovie script; the
		// activity then closes once the page calls getCurrentTime or completeVideo.
		if (webView != null && webView.getContentHeight() > 10) {
			webView.loadUrl("javascript:stopMovie()");
		} else {
			finish();
		}
	}

	/**
	 * Detaches the view, stops and blanks it, and drops both clients before destroy; nulling the
	 * field makes the lifecycle methods skip it afterwards.
	 */
	private void destroywebview() {
		ViewGroup parent = (ViewGroup) webView.getParent();
		if (parent != null) {
			parent.removeView(webView);
		}
		webView.stopLoading();
		webView.loadUrl("about:blank");
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
	}

	/**
	 * Called from getCurrentTime; the page's value is returned unchanged as lastPlayPosition with
	 * RESULT_STOP.
	 */
	protected void movieStop(int lastposition) {
		Intent intent = new Intent();
		intent.putExtra("lastPlayPosition", lastposition);
		setResult(MovieResult.RESULT_STOP, intent);
		finish();
	}

	/**
	 * Sets RESULT_COMPLETE with no extras; finishing is left to doClearWebView.
	 */
	protected void movieComplete() {
		Intent intent = new Intent();
		setResult(MovieResult.RESULT_COMPLETE, intent);
		// The page calls this on its own thread; the WebView is cleared on the main one.
		new Handler(getMainLooper()).post(doClearWebView);
	}

	/**
	 * Runs on the main looper, posted by movieComplete; finishes the activity even when the
	 * WebView is already gone.
	 */
	private final Runnable doClearWebView = new Runnable() {
		public void run() {
			if (webView != null) {
				webView.loadUrl("");
				webView.reload();
				webView.loadUrl("");
				webView.reload();
				webView.loadUrl("");
				webView.reload();
			}
			FlashVideoActivity.this.finish();
		}
	};

	public class JavaScript {
		@JavascriptInterface
		public void getCurrentTime(int time) {
			Log.i("FLASHSHOW", "currentTime:" + time);
			movieStop(time);
		}

		@JavascriptInterface
		public void completeVideo() {
			Log.i("FLASHSHOW", "complete video");
			movieComplete();
		}
	}

	private class FlashWebViewClient extends WebViewClient {
		/**
		 * Runs for every resource the WebView loads. Only URLs containing androidapp.ixvitro are
		 * fetched here; all others get the default handling.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
		                                                  String url) {
			WebResourceResponse response;
			if (url.indexOf("androidapp.ixvitro") == -1) {
				response = super.shouldInterceptRequest(view, url);
			} else {
				Log.i("hoge", "check");
				byte[] data = null;
				InputStream stream = null;
				String mimeType = null;
				String encoding = null;
				HttpGet req = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpParams params = client.getParams();
				params.setParameter(CoreProtocolPNames.USER_AGENT, useragent);
				try {
					HttpResponse res = client.execute(req);
					// Only a 200 status fills data; any other status leaves it null and reaches
					// the error branch just as an exception does.
					if (HttpStatus.SC_OK == res.getStatusLine().getStatusCode()) {
						HttpEntity entity = res.getEntity();
						Header mimeHeader = entity.getContentType();
						if (mimeHeader != null) {
							mimeType = mimeHeader.getValue();
						}
						Header encodingHeader = entity.getContentEncoding();
						if (encodingHeader != null) {
							encoding = encodingHeader.getValue();
						}
						data = EntityUtils.toByteArray(entity);
					}
				} catch (Exception e) {
					String msg = e.getMessage();
					Log.e(getClass().getSimpleName(), msg != null ? msg : "");
				} finally {
					// Runs on success and failure alike; the body is already buffered in data, so
					// the one-shot client can be shut down.
					req.abort();
					client.getConnectionManager().shutdown();
				}
				//応答がないorエラー
				if (data == null) {
					// This runs on the WebView's loader thread; the dialog opens on the main one.
					runOnUiThread(new Runnable() {
						public void run() {
							showErrorDialog();
						}
					});
					// After a failure the default handling is returned, so the WebView still
					// requests the URL itself while the dialog shows.
					response = super.shouldInterceptRequest(view, url);
				} else {
					stream = new ByteArrayInputStream(data);
					response = new WebResourceResponse(mimeType, encoding, stream);
				}
			}
			return response;
		}
	}

	/**
	 * The OK button finishes the activity; because the dialog is cancelable, back dismisses it and
	 * leaves the activity open.
	 */
	private void showErrorDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.flash_load_error_dialog_title)
				.setMessage(R.string.flash_load_error_dialog_msg)
				.setCancelable(true)
				.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FlashVideoActivity.this.finish();
					}
				})
				.create().show();
	}
}
