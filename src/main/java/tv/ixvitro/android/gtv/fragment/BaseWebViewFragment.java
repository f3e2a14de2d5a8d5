/*
 * Hosts a WebView whose page starts video playback through a JavaScript bridge registered as
 * "appvideo". The page's startVideo call creates a MovieStart, which requests a stream session
 * over Volley. It then picks a player from saved settings or from a selection dialog, and launches
 * an internal, external or Flash player activity for a result. onActivityResult reads how playback
 * ended and does one of three things: relaunches the internal player, calls back into the page
 * through javascript: URLs, or requests a fresh session. Flash results are only stored there and
 * acted on in the next onResume after a delay. Subclasses supply the WebViewClient and the
 * session-cookie lookup.
 */
package tv.ixvitro.android.gtv.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.FlashVideoActivity;
import tv.ixvitro.android.gtv.activity.StreamingVideoActivity;
import tv.ixvitro.android.gtv.api.GTVStreamSess;
import tv.ixvitro.android.gtv.constant.GTVDeviceType;
import tv.ixvitro.android.gtv.constant.MovieResult;
import tv.ixvitro.android.gtv.utils.AppSettings;
import tv.ixvitro.android.gtv.utils.AppUtils;
import tv.ixvitro.android.gtv.utils.CryptUtils;

/**
 * NativeアプリとWeb画面を組み合わせたコントロール可能なブラウザを扱うFragment。
 *
 */
public abstract class BaseWebViewFragment extends BaseFragment
		implements View.OnTouchListener, View.OnClickListener, NendAdListener {

	/**
	 * Milliseconds to sleep before launching the Flash player; at zero the sleep returns at once.
	 */
	private static final int SLEEP_PRE_LOAD_FLASHPAGE = 0; // Flash再生開始前にスリープさせる時間
	/**
	 * Milliseconds onResume waits, after showing progress, before telling the page where Flash
	 * playback stopped.
	 */
	private static final int SLEEP_PRE_EXE_MOVIESTOP = 1000; // 動画再生から復帰時,スリープさせる時間
	/**
	 * Milliseconds onResume waits, after showing progress, before telling the page that Flash
	 * playback completed.
	 */
	private static final int SLEEP_PRE_EXE_MOVIECOMPLETE = 1000; // 動画再生から復帰時,スリープさせる時間

	protected WebView mWebView;
	protected View mView;
	protected View mWebViewController;
	/**
	 * True while the controller bar is shown; onCreateView starts it as true, and showController
	 * and dismissController keep it in step with the animations.
	 */
	protected boolean mWebViewControllerShowing;
	/**
	 * Must be assigned by the subclass in initWebViewClient, because createView calls that hook
	 * before handing this client to the WebView.
	 */
	protected BaseWebViewClient mWebViewClient;

	/**
	 * Bound to the main looper, so runnables posted from the JavaScript bridge, which is not
	 * called on the UI thread, can safely touch the WebView.
	 */
	protected Handler mMainHandler;
	protected Animation mIn;
	protected Animation mOut;
	protected Animation mAdIn;
	protected Animation mAdOut;

	protected LayoutInflater mInflater;

	protected NendAdView mAdView;

	protected Bundle savedInstanceState;
	protected boolean recreateview;
	/**
	 * Posted by postHideController and removed before each repost, so only one pending hide exists
	 * at a time.
	 */
	protected Runnable mHideController = new Runnable() {
		@Override
		public void run() {
			dismissController();
		}
	};
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them to tell which
	 * player returned.
	 */
	private static final int INTENT_CODE_USE_INTERNAL_PLAYER = 1002;
	private static final int INTENT_CODE_USE_FLASH_PLAYER = 1003;
	private static final int INTENT_CODE_USE_EXTERNAL_PLAYER = 1004;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		this.savedInstanceState = savedInstanceState;

		// The handler must exist before createView, since touches on the WebView schedule
		// controller hiding through it.
		mMainHandler = new Handler(mActivity.getMainLooper());

		mIn = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_up);
		mOut = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_down);
		mWebViewControllerShowing = true;

		mAdIn = AnimationUtils.loadAnimation(mActivity, R.anim.nend_adview_in);
		mAdOut = AnimationUtils.loadAnimation(mActivity, R.anim.nend_adview_out);

		// Runs after mInflater is set because createView inflates the layout with it.
		createView();
		// Remote debugging of web contents is enabled only on API 19 and above, and only when the
		// app is built debuggable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		return mView;
	}

	@Override
	public void onResume() {
		Log.i("FlashMovie", "BaseWebViewFragment onResume");
		// Timers are paused process-wide in onPause, so they must be resumed here or JavaScript
		// timers stay frozen.
		mWebView.resumeTimers();
		mWebView.onResume();
		super.onResume();

		// 広告表示
		try {
			// Hides the ad view when the activity says ads are removed; any exception from the
			// lookup is only logged, and the ad is still loaded below.
			if (mActivity.isAdViewDel()) {
				mAdView.setVisibility(View.GONE);
			}
			Log.i("ADVIEW","sgtvdevice setting:"+mActivity.isAdViewDel());
		} catch (Exception e) {
			Log.i("ADVIEW", "read adview setting is fail");
		}
		mAdView.loadAd();
		Log.i("WebClient", "flashresult:" + flashresult);
		// flashresult is set by onActivityResult when the Flash player returns; -1 means nothing
		// to act on. Progress is shown at once and the page call follows after 1000 ms.
		switch (flashresult) {
		case MovieResult.RESULT_STOP:
			new Handler().post(progressShow);
			new Handler().postDelayed(doFlashStopMovie, SLEEP_PRE_EXE_MOVIESTOP);
			break;
		case MovieResult.RESULT_COMPLETE:
			new Handler().post(progressShow);
			new Handler().postDelayed(doFlashCompleteMovie,
					SLEEP_PRE_EXE_MOVIECOMPLETE);
			break;
		}
		// Clears the stored result so a later resume does not repeat it, and clears showplayer so
		// startVideoFromJS can launch a player again.
		flashresult = -1;
		showplayer = false;
	}

	/**
	 * Tells the page the movie finished, then dismisses the progress that onResume showed.
	 */
	private final Runnable doFlashCompleteMovie = new Runnable() {
		@Override
		public void run() {
			Log.i("WebClient", "intent result movie complete");
			mWebView.loadUrl("javascript:movieComplete()");
			mActivity.dismissProgress();
		}
	};
	/**
	 * Passes the last position reported by the Flash player to the page's set_current_time
	 * function.
	 */
	private final Runnable doFlashStopMovie = new Runnable() {
		@Override
		public void run() {
			mWebView.loadUrl("javascript:set_current_time(" + flashlasttime
					+ ")");
			mActivity.dismissProgress();
		}
	};
	private final Runnable progressShow = new Runnable() {
		@Override
		public void run() {
			mActivity.showProgress();
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP is handled; returning false lets the WebView still receive the touch for
		// scrolling and clicks.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			if (!mWebViewControllerShowing) {
				showController();
			}
			// After showController the flag is true, so every tap reschedules hiding, keeping the
			// bar up for three seconds after the last tap.
			if (mWebViewControllerShowing) {
				postHideController();
			}
			break;
		}

		return false;
	}

	@Override
	public void onPause() {
		Log.i("FlashMovie", "BaseWebViewFragment onPause");
		super.onPause();
		mWebView.onPause();
		mWebView.pauseTimers();
	}

	/**
	 * コントローラーを表示する。
	 */
	protected void showController() {
		mWebViewController.startAnimation(mIn);
		mWebViewControllerShowing = true;
	}

	/**
	 * コントローラーを非表示にする。
	 */
	protected void dismissController() {
		mWebViewController.startAnimation(mOut);
		mWebViewControllerShowing = false;
	}

	/**
	 * コントローラーの非表示を予約する。
	 */
	protected void postHideController() {
		// Removing the pending hide first makes repeated taps extend the delay instead of stacking
		// several hides.
		mMainHandler.removeCallbacks(mHideController);
		mMainHandler.postDelayed(mHideController, 3000);
	}

	/**
	 * WebViewのイベントリスナを実装するクラスをセットする。
	 */
	protected abstract void initWebViewClient();

	@SuppressLint("SetJavaScriptEnabled")
	private void createView() {
		// Inflated without a parent; onCreateView returns this view for the fragment machinery to
		// attach.
		mView = mInflater.inflate(
				R.layout.tab_controllable_webview, null, false);
		mView.findViewById(R.id.tab_controllable_webview_controller_back)
				.setOnClickListener(this);
		mView.findViewById(R.id.tab_controllable_webview_controller_reload)
				.setOnClickListener(this);
		mView.findViewById(R.id.tab_controllable_webview_controller_home)
				.setOnClickListener(this);

		// Must run before setWebViewClient below, which reads mWebViewClient.
		initWebViewClient();

		mWebView = (WebView) mView.findViewById(R.id.tab_controllable_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setSupportZoom(true);
		// Appends the app's version name to the default User-Agent, so every page request carries
		// it.
		String useragent = mWebView.getSettings().getUserAgentString()+ " IxvitroTvApp("+ AppUtils.getVersionName(mActivity) + ")";
		mWebView.getSettings().setUserAgentString(useragent);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setOnTouchListener(this);
		mWebView.requestFocus();
		JavaScript jscript = new JavaScript();
		// Exposes the JavaScript inner class to page scripts as window.appvideo; only its
		// @JavascriptInterface methods are callable.
		mWebView.addJavascriptInterface(jscript, "appvideo");

		mWebViewController = mView.findViewById(R.id.tab_controllable_webview_controller);
		mWebViewController.bringToFront();
		mAdView = (NendAdView) mView.findViewById(R.id.nend);
		// Shares this WebView with the hosting activity.
		mActivity.setWebView(mWebView);
	}

	protected abstract String getGtvidFromUri(Uri uri);

	protected abstract String getGtvSessionFromCookie();

	/**
	 * Reads the cookie header for url and splits it on ';', then each pair on '='. The first pair
	 * whose trimmed name equals session_key and whose value is non-empty wins; its value is also
	 * stored on the activity. For example, "a=1; gtv=XYZ" with key "gtv" gives "XYZ". If url, the
	 * cookie header or a match is missing, it returns null. A value such as "k=ab=c" yields only
	 * "ab".
	 */
	protected String getGtvSessionFromCookie(String url, String session_key) {
		String gtvsession = null;

		if (url != null) {
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				String[] oneCookie = cookie.split(";");
				for (String pair : oneCookie) {
					String[] set = pair.trim().split("=");
					set[0] = set[0].trim();
					if (set.length > 1) {
						if (set[0].equals(session_key) && !set[1].equals("")) {
							gtvsession = set[1].trim();
							mActivity.setGtvDeviceSession(gtvsession);
							break;
						}
					}
				}
			}
		}
		return gtvsession;
	}

	/**
	 * Keeps navigation to allowed hosts inside the WebView and sends every other URL to an
	 * ACTION_VIEW intent. It also shows progress while a page loads and records the URI of the
	 * last page started.
	 */
	protected class BaseWebViewClient extends WebViewClient {
		private Context mCtx;
		private String[] mAllowHosts;
		private Uri mUri;

		public BaseWebViewClient(String... allowHosts) {
			mCtx = getActivity();
			// Null varargs become an empty array, so isAllowHost then rejects every host.
			mAllowHosts = allowHosts == null ? new String[] {} : allowHosts;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("WebClient", "[base]shouldOverrideUrlLoading:" + url);
			Uri uri = null;
			boolean handled;
			if (url != null) {
				uri = Uri.parse(url);
			}
			// For a disallowed host the intent is started and true is returned, so the WebView
			// does not load the URL; nextVideo relies on this return value.
			if (!isAllowHost(uri)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mCtx.startActivity(intent);
				handled = true;
			} else {
				handled = super.shouldOverrideUrlLoading(view, url);
			}
			return handled;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("WebClient", "[base]start load:" + url);
			mActivity.showProgress();
			// Stored for getUri, so subclasses can see which page is currently loading.
			mUri = (url != null ? Uri.parse(url) : null);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i("WebClient", "[base]end load:" + url);
			mActivity.dismissProgress();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// On any load error, a long toast is shown and the progress indicator is dismissed so
			// it does not stay up.
			Log.i("WebClient", "[base]error load:" + failingUrl);
			Toast.makeText(mActivity, R.string.msg_cannot_connect,
					Toast.LENGTH_LONG).show();
			mActivity.dismissProgress();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		public Uri getUri() {
			return mUri;
		}

		protected boolean isAllowHost(Uri uri) {
			if (uri != null) {
				String host = uri.getHost();
				if (host != null) {
					for (String allow : mAllowHosts) {
						if (allow.equals(host)) {
							return true;
						}
					}
				}
				Log.i("WEBVIEW", "allowhost is false:" + uri.toString());
			}
			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			// Progress is dismissed as soon as a request whose URL contains one of these
			// substrings starts, before the page finishes loading; the response itself is left to
			// the default.
			if (url.contains("thumbs") || url.contains("series_thumb")
					|| url.contains("func_image")) {
				mActivity.dismissProgress();
			}
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Methods page scripts call as appvideo.*; WebView invokes them off the UI thread.
	 */
	public class JavaScript {
		@JavascriptInterface
		public void startVideo(String gtvid, String title) {
			// The two-argument form lets the start time ride inside gtvid after a colon: "123:300"
			// becomes gtvid "123" and starttime "300". Without a colon, the start time is "0".
			String starttime = "0";
			if (gtvid.contains(":")) {
				String[] strtmp = gtvid.split(":");
				gtvid = strtmp[0];
				starttime = strtmp[1];
			}
			startVideo(gtvid, title, starttime);
		}

		@JavascriptInterface
		public void startVideo(String gtvid, String title, String starttime) {
			// A colon in gtvid overrides the starttime argument, so both forms behave the same for
			// "id:time" values.
			if (gtvid.contains(":")) {
				String[] strtmp = gtvid.split(":");
				gtvid = strtmp[0];
				starttime = strtmp[1];
			}

			Log.i("PlayLive", "start video " + gtvid + ":" + title + ":"
					+ starttime);
			// Replaces any earlier MovieStart; onActivityResult always acts on the most recent
			// one.
			moviestart = new MovieStart(gtvid, title, starttime);
			moviestart.doMovieStart(); // 【必須】GTVセッション取得
		}

		@JavascriptInterface
		public void nextVideo(final String url) {
			Log.i("WevClient", "next:" + url);
			// Posted to the main handler because the WebView may only be used on the UI thread.
			// The URL is loaded here only when the client does not divert it to another app.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mWebViewClient.shouldOverrideUrlLoading(mWebView, url)) {
						mWebView.loadUrl(url);
					}
				}
			});
		}
	}

	// メディアの再生開始を司る内部クラス
	private class MovieStart implements GTVStreamSess.ResponseListener {
		/**
		 * When start is false, a session response only refreshes the stored session and no dialog
		 * or player is opened.
		 */
		private boolean start = true;
		private String gtvid;
		private String title;
		private String starttime;
		private String gtv_json_str;
		/**
		 * Set by startVideoFromJS for live programs; doMovieRestart passes it to setStart, so only
		 * live playback starts again after a finish.
		 */
		private boolean nowonair = false;

		public MovieStart(String _gtvid, String _title, String _starttime) {
			gtvid = _gtvid;
			title = _title;
			starttime = _starttime;
		}

		public void setStart(boolean _start) {
			start = _start;
		}

		public void doMovieStart() {
			getStreamGtvSession();
		}

		public void doMovieStart(boolean _start) {
			Log.i("MOVIE_VIEW", "doMovieStart");
			setStart(_start);
			getStreamGtvSession();
		}

		/**
		 * Used after a finish result: live programs get a new session and replay, while others
		 * just refresh the session.
		 */
		public void doMovieRestart() {
			setStart(nowonair);
			getStreamGtvSession();
		}

		/**
		 * Creates the Volley queue on first use. It then enqueues a session request carrying the
		 * host, the current session and gtvid, with this object as listener.
		 */
		private void getStreamGtvSession() {
			if (sRequestQueue == null) {
				sRequestQueue = Volley.newRequestQueue(getActivity());
			}
			sRequestQueue.add(new GTVStreamSess(mActivity, mActivity
					.getGtvHost(), mActivity.getGtvSession(), gtvid, this));
		}

		@Override
		public void onDeliverGTVStreamSess(JSONObject json) {
			Log.i("GTVSESS", json.toString());
			try {
				if (json.getInt("status") == 1) {
					mActivity.setGtvSession(json.getString("gtvsess"));
					if (start) {
						gtv_json_str = json.getString("program");
						Log.i("AUDIO_CHECK", "json:" + gtv_json_str);
						showVideoDialog(mActivity.getGtvSession());
					}
				} else {
					mWebView.loadUrl("javascript:movieFinish()");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mWebView.loadUrl("javascript:movieFinish()");
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			BaseWebViewFragment.this.onErrorResponse(error);
			mWebView.loadUrl("javascript:movieFinish()");
		}

		/**
		 * showdialog keeps a second selection dialog from opening. Unless the warning setting is
		 * "false", the dialog is shown. Otherwise Flash is used when internal playback is marked
		 * unusable and Flash is enabled, or else the default player is used.
		 */
		private void showVideoDialog(String gtvsession) {
			if (!showdialog) {
				if (!"false".equals(AppSettings.getVideoWorning(mActivity))) {
					showPlayerSelectDialog();
				} else {
					if (AppUtils.checkInternalVideoNg()
							&& "true".equals(AppSettings
									.getFlashVideo(mActivity))) {
						startVideoFromJS(PLAYER_FLASH);
					} else {
						int player_choice = getDefaultPlayer();
						// On KitKat the internal player may first be interrupted by the audio
						// warning; if that dialog appears, its buttons start playback instead.
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && player_choice == PLAYER_INTERNAL) {
							if (showAudioWorningDialog()) {
								return;
							}
						}
						startVideoFromJS(player_choice);
					}
				}
			}
		}

		/**
		 * Builds the selection dialog; each player button can persist the user's choice, so the
		 * dialog is skipped next time.
		 */
		private void showPlayerSelectDialog() {
			final Dialog dialog = new Dialog(mActivity);
			dialog.setTitle(getResources().getString(R.string.playworning_title));
			dialog.setContentView(R.layout.video_alert_playworning);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialogInterface) {
					Log.i("MOVIE_VIEW", "dismiss");
					showdialog = false;
				}
			});

			dialog.findViewById(R.id.playworning_link1).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uri = Uri
									.parse(getString(R.string.web_uri_help_player_kakukaku));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
			dialog.findViewById(R.id.playworning_link3).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uri = Uri
									.parse(getString(R.string.web_uri_help_flashplayer_install));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
			dialog.findViewById(R.id.playworning_link4).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uri = Uri
									.parse(getString(R.string.web_settings_uri_help));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});

			dialog.findViewById(R.id.playworning_external_player_btn)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox nevershow = (CheckBox) dialog
									.findViewById(R.id.playworning_nevershow);
							// A checked box saves the warning as "false" and stores the external
							// player, so getDefaultPlayer later returns PLAYER_EXTERNAL without
							// asking.
							if (nevershow.isChecked()) {
								AppSettings.setVideoWorning(mActivity, "false");
								AppSettings.setVideoPlayer(mActivity,
										"external");
							}
							dialog.dismiss();
							startVideoFromJS(PLAYER_EXTERNAL);
						}
					});
			// The browser button needs Flash installed and a device version above
			// CRTMP_SERVER_VERSION. With Flash installed on an older device a warning shows
			// instead, and with no Flash the button is hidden.
			if (AppUtils.isFlashPlayerInstalled(mActivity)) {
				if (mActivity.getVersion() > GTVDeviceType.CRTMP_SERVER_VERSION) {
					dialog.findViewById(R.id.playworning_browser_player_btn).setVisibility(View.VISIBLE);
					dialog.findViewById(R.id.playworning_browser_player_btn).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									CheckBox nevershow = (CheckBox) dialog
											.findViewById(R.id.playworning_nevershow);
									if (nevershow.isChecked()) {
										AppSettings.setVideoWorning(mActivity, "false");
										AppSettings.setFlashVideo(mActivity, "true");
									}
									dialog.dismiss();
									startVideoFromJS(PLAYER_FLASH);
								}
							});
				} else {
					dialog.findViewById(R.id.playworning_flash_worning).setVisibility(View.VISIBLE);
				}
			} else {
				dialog.findViewById(R.id.playworning_browser_player_btn).setVisibility(View.GONE);
			}

			// The internal-player button is hidden when AppUtils reports internal playback as
			// unusable.
			if (!AppUtils.checkInternalVideoNg()) {
				dialog.findViewById(R.id.playworning_ok_btn).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								CheckBox nevershow = (CheckBox) dialog
										.findViewById(R.id.playworning_nevershow);
								if (nevershow.isChecked()) {
									AppSettings.setVideoWorning(mActivity, "false");
									AppSettings.setVideoPlayer(mActivity, "internal");
								}
								dialog.dismiss();
								// Outside KitKat, or when no audio warning is needed, the internal
								// player starts at once.
								if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT || !showAudioWorningDialog()) {
									startVideoFromJS(PLAYER_INTERNAL);
								}
							}
						});
			} else {
				dialog.findViewById(R.id.playworning_ok_btn).setVisibility(View.GONE);
			}
			dialog.show();
			// Set after show and cleared by the dismiss listener, so it tracks whether the dialog
			// is on screen.
			showdialog = true;

			// ダイアログの横幅サイズの調整
			final DisplayMetrics metrics = mActivity.getResources()
					.getDisplayMetrics();
			final WindowManager.LayoutParams lp = dialog.getWindow()
					.getAttributes();
			// Widens the dialog to 98% of the screen width; on a 1080 px wide screen that is 1058
			// px.
			lp.width = (int) (metrics.widthPixels * 0.98);
			dialog.getWindow().setAttributes(lp);
		}

		/**
		 * Reads the program JSON saved from the session response. It shows the warning only when
		 * audio_ch is 0 and bc does not contain the full-width text in the check. It returns true
		 * when the dialog was shown so the caller does not start playback. A JSON error leaves it
		 * false.
		 */
		private boolean showAudioWorningDialog() {
			boolean ismulti = false;
			try {
				JSONObject gtv_json = new JSONObject(gtv_json_str);
				String bc = gtv_json.getString("bc");
				if (gtv_json.getInt("audio_ch") == 0 && bc.indexOf("ＮＨＫ") < 0) {
					ismulti = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (ismulti) {
				AlertDialog.Builder minidialog = new AlertDialog.Builder(
						mActivity);
				minidialog.setTitle(getResources().getString(
						R.string.playworning_title_kitkat));
				minidialog.setMessage(getResources().getString(
						R.string.playworning_text_kitkat));
				// Cancel starts nothing, and showplayer stays false, so another start attempt can
				// proceed.
				minidialog.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// nothing
							}
						});
				minidialog.setNeutralButton(R.string.playworning_ok_btn_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startVideoFromJS(PLAYER_INTERNAL);
							}
						});
				minidialog.setPositiveButton(
						R.string.playworning_external_play_btn_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startVideoFromJS(PLAYER_EXTERNAL);
							}
						});
				minidialog.show();
			}
			return ismulti;
		}

		/**
		 * Chooses in priority order: saved external setting, then the enabled Flash setting, then
		 * external when internal playback is unusable, and otherwise internal.
		 */
		private int getDefaultPlayer() {
			int player_choice = PLAYER_NOCHOICE;
			if ("external".equals(AppSettings.getVideoPlayer(mActivity))) {
				// 外部再生
				player_choice = PLAYER_EXTERNAL;
			} else if ("true".equals(AppSettings.getFlashVideo(mActivity))) {
				player_choice = PLAYER_FLASH;
			} else if (AppUtils.checkInternalVideoNg()) {
				player_choice = PLAYER_EXTERNAL;
			} else {
				// 内蔵再生
				player_choice = PLAYER_INTERNAL;
			}
			return player_choice;
		}

		private void startVideoFromJS(int player_choice) {
			// Once a player is launched, further calls are ignored until onResume clears
			// showplayer.
			if (!showplayer) {
				showplayer = true;
				String gtvsession = mActivity.getGtvSession();
				Log.i("ProgramConv", "gtvid:" + gtvid);
				if (gtvid != null && gtvsession != null) {
					nowonair = false;
					int stime = 0;
					int duration = 0;
					Log.i("PlayLive", "starttime:" + starttime);
					// Parses starttime. "onair-30" marks live with duration 30, and "onair" marks
					// live with duration 1. "120" gives stime 120, while a non-numeric value
					// leaves stime at 0.
					if (starttime.contains("-")) {
						String[] strtmp = starttime.split("-");
						String s_onair = strtmp[0];
						duration = Integer.valueOf(strtmp[1]);
						if ("onair".equals(s_onair)) {
							nowonair = true;
						}
					} else if ("onair".equals(starttime)) {
						nowonair = true;
						duration = 1;
					} else {
						try {
							stime = Integer.valueOf(starttime);
						} catch (Exception e) {
							// nop
						}
					}
					Log.i("PlayLive", "duration:" + duration);

					String mediaPath = "http://" + mActivity.getGtvHost() + "/";
					String suburl = mediaPath + "gapi/v3/subtitle?gtvid=" + gtvid + "&gtvsession=" + gtvsession + "&dev_id="
							+ getResources().getString(R.string.developer_id);

					// Devices above MODULE_HLS_VERSION get a direct m3u8 path with an MD5 of the
					// developer id; older ones use the query-style HLS path.
					if (mActivity.getVersion() > GTVDeviceType.MODULE_HLS_VERSION) {
						mediaPath += gtvid
								+ ".m3u8?gtvsession="
								+ gtvsession
								+ "&dev_id="
								+ CryptUtils.md5(mActivity.getResources().getString(
										R.string.developer_id));
					} else {
						mediaPath += "hls/m3u8.ixvitro?gtvid=" + gtvid
								+ "&gtvsession=" + gtvsession;
					}

					switch (player_choice) {
					// The default label also catches PLAYER_INTERNAL and any other value,
					// including PLAYER_NOCHOICE.
					default:
						Log.i("hoge","sdk:"+Build.VERSION.SDK_INT);
						if(nowonair){
							// On Jelly Bean and lower, the last ten characters of gtvid are read
							// as the program start in seconds. stime is then now minus start minus
							// 10: a start of 1000000000 with now at 1000000600 gives 590.
							if(Build.VERSION.SDK_INT <=Build.VERSION_CODES.JELLY_BEAN){
								long program_start=Integer.valueOf(gtvid.substring(gtvid.length()-10));
								stime= (int)(System.currentTimeMillis()/1000L-program_start)-10;
								mediaPath+="&starttime="+String.valueOf(stime);
								Log.i("hoge","Live:"+program_start+","+System.currentTimeMillis());
							}
							// Live playback is launched with an empty subtitle URL.
							suburl="";
						}else{
							// For recorded programs the URL always gets starttime=5; the resume
							// position travels separately as the currentPlayPosition extra.
							mediaPath += "&starttime=5";
							suburl += "&ua=4";
						}
						mediaPath += "&ua=4";
						Log.i("MOVIE_VIEW", "start internal. starttime:"
								+ starttime + ",mediaPath:" + mediaPath);
						startInternalPlayerActivity(mediaPath, stime, gtv_json_str, suburl);
						break;
					case PLAYER_EXTERNAL:
						// The external intent takes milliseconds, so 120 seconds becomes 120000.
						if (stime != 0) {
							stime = stime * 1000;
						}
						mediaPath += "&starttime=5&ua=5";
						suburl += "&ua=5";
						Log.i("MOVIE_VIEW", "start external. mediaPath:" + mediaPath);
						Log.i("MOVIE_VIEW", "external stime:" + stime);
						startExternalPlayerActivity(mediaPath, suburl, title, stime, nowonair);
						break;
					case PLAYER_FLASH:
						try {
							Thread.sleep(SLEEP_PRE_LOAD_FLASHPAGE);
						} catch (InterruptedException e) {
							Log.e("startVideoFromJS", "can't sleep");
						}
						flashresult = -1;
						String _gtvid = gtvid;
						// Flash receives the start time appended to gtvid, for example "123:300",
						// only when a non-zero position was parsed.
						if (stime != 0) {
							_gtvid += ":" + starttime;
						}
						startFlashPlayerActivity(_gtvid, nowonair);
					}
					Log.i("ProgramConv", "movie url:" + mediaPath);
				}
			}
		}

	}

	private MovieStart moviestart;

	private void startExternalPlayerActivity(final String mediaPath,
			String suburl,final String title, final int starttime, final Boolean onair) {
		Intent intent = AppUtils.getExternalIntent(Uri.parse(mediaPath), title, starttime);
		startActivityForResult(intent, INTENT_CODE_USE_EXTERNAL_PLAYER);
	}

	private void startFlashPlayerActivity(String gtvid, Boolean onair) {
		Intent intent = new Intent(mActivity, FlashVideoActivity.class);
		intent.putExtra("gtvid", gtvid);
		intent.putExtra("host", mActivity.getGtvHost());
		intent.putExtra("gtvsession", mActivity.getGtvSession());
		intent.putExtra("onair", onair);
		startActivityForResult(intent, INTENT_CODE_USE_FLASH_PLAYER);
	}

	private void startInternalPlayerActivity(final String mediaPath,
			int starttime, String gtv_json_str,String suburl) {
		Intent intent = new Intent(mActivity, StreamingVideoActivity.class);
		intent.putExtra("mediaPath", mediaPath);
		// Once more than five resets have accumulated, the player is asked to show its error
		// dialog and the count starts over at zero.
		if (errorCount > 5) {
			intent.putExtra("showErrorDialog", true);
			errorCount = 0;
		}
		intent.putExtra("errorCount", errorCount);
		intent.putExtra("currentPlayPosition", starttime);
		intent.putExtra("json", gtv_json_str);
		intent.putExtra("subtitleurl", suburl);
		startActivityForResult(intent, INTENT_CODE_USE_INTERNAL_PLAYER);
		Log.i("startposition", "start intent:" + starttime);
	}

	private int flashlasttime;
	private int flashresult;
	private int errorCount;
	private boolean showdialog;
	private boolean showplayer;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i("MOVIE_VIEW_RESULT", "onActivityResult:" + requestCode + ","
				+ resultCode);
		// The internal player's result code decides between relaunch, page notification or a new
		// session request. Any returned position above zero is then passed to the page.
		if (requestCode == INTENT_CODE_USE_INTERNAL_PLAYER) {
			int position = 0;
			if (intent != null) {
				position = intent.getIntExtra("lastPlayPosition", 0);
			}
			switch (resultCode) {
			// 再起動
			case MovieResult.RESULT_RESET:
				Log.i("MOVIE_VIEW", "intent result reset");
				videoResultReset(intent);
				break;
			// 終了
			case MovieResult.RESULT_COMPLETE:
				Log.i("MOVIE_VIEW", "intent result movie complete");
				mWebView.loadUrl("javascript:movieComplete()");
				break;
			// 中断
			case MovieResult.RESULT_STOP:
				Log.i("MOVIE_VIEW", "intent result movie stop");
				if (moviestart != null) {
					moviestart.doMovieStart(false);
				}
				break;
			// 致命的エラー
			case MovieResult.RESULT_PREPARE_ERROR:
				Log.i("MOVIE_VIEW", "intent result prepare error");
				videoResultReset(intent);
				break;
			case MovieResult.RESULT_FINISH:
				Log.i("MOVIE_VIEW", "intent result movie finish");
				if (moviestart != null) {
					moviestart.doMovieRestart();
				}
				break;
			}
			Log.i("MOVIE_VIEW", "set position:" + position);
			if (position > 0) {
				mWebView.loadUrl("javascript:set_current_time(" + position
						+ ")");
			}
		} else if (requestCode == INTENT_CODE_USE_FLASH_PLAYER) {
			// Flash results are only recorded here; onResume acts on them after a delay.
			if (resultCode == MovieResult.RESULT_STOP) {
				// 再生再開時に最後にシークした位置
				flashlasttime = intent.getIntExtra("lastPlayPosition", 0);
				Log.i("WebClient", "lasttime:" + flashlasttime);
			}
			flashresult = resultCode;
		} else if (requestCode == INTENT_CODE_USE_EXTERNAL_PLAYER) {
			Log.i("MOVIE_VIEW", "intent result movie finish");
			if (intent != null) {
				Log.i("MOVIE_VIEW", intent.toString());
			}
			// The external player's result code is ignored; the session is refreshed without
			// starting playback again.
			if (moviestart != null) {
				moviestart.setStart(false);
				moviestart.getStreamGtvSession();
			}
		}
	}

	// 再起動
	private void videoResultReset(Intent intent) {
		// errorCount grows with each reset and prepare error; startInternalPlayerActivity resets
		// it after it passes five.
		errorCount++;
		Log.i("MOVIE_VIEW", "errorCount:" + errorCount);
		// Rebuilds the launch from the extras the player returned, so it resumes at its last
		// position after a one-second pause.
		int position = intent.getIntExtra("lastPlayPosition", 0);
		String mediaPath = intent.getStringExtra("mediaPath");
		String gtv_json_str = intent.getStringExtra("json");
		String subtitleurl = intent.getStringExtra("subtitleurl");
		Log.i("MOVIE_VIEW", "ingent get position:" + position + ","
				+ "mediaPath:" + mediaPath);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.e("videoResultReset", "can't sleep");
		}
		startInternalPlayerActivity(mediaPath, position, gtv_json_str,
				subtitleurl);
	}

	@Override
	public void onFailedToReceiveAd(NendAdView nendAdView) {
		Log.i("NENDVIEW", "fail to receive");
	}

	@Override
	public void onReceiveAd(NendAdView nendAdView) {
		// The ad view is resumed each time an ad arrives.
		Log.i("NENDVIEW", "receive");
		mAdView.resume();
	}

	@Override
	public void onClick(NendAdView nendAdView) {
		Log.i("NENDVIEW", "onClick");
	}

	@Override
	public void onDismissScreen(NendAdView nendAdView) {
		Log.i("NENDVIEW", "dismiss");
	}

	@Override
	public void delAdView() {
		// Hides the ad view when asked to remove ads.
		mAdView.setVisibility(View.GONE);
		Log.i("ADVIEW", "delAdView");
	}

}
