/*
 * Drives video playback end to end. A test logs in through Host, takes the "appvideo" JavaScript
 * interface from the main WebView and calls startVideo as the page script would. The stored
 * settings decide what opens: the choice dialog and StreamingVideoActivity, an ACTION_VIEW intent
 * for an external player, or FlashVideoActivity. The result of the player then goes back to the
 * main activity, and the test checks the javascript: URL loaded into the page. Calls that a
 * WebView makes on its own threads are run on a separate thread, so the tests can check that their
 * effects reach the UI only after the main looper runs.
 */
package tv.ixvitro.android.gtv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import standin.StandIns;
import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.fragment.BaseWebViewFragment;
import tv.ixvitro.android.gtv.utils.AppSettings;
import tv.ixvitro.android.gtv.utils.CryptUtils;

/** Streaming a programme from the device page's JS call to the players and back to the page. */
@RunWith(RobolectricTestRunner.class)
public class StreamingVideoActivityTest {
	/**
	 * This id is part of every expected URL, so the assertions depend on it.
	 */
	static final String GTVID = "1SJP00011700000000";
	/**
	 * Set by Host.standIns in logIn; it is closed in stop and also part way through one test,
	 * which stops the device from answering.
	 */
	private StandIns standIns;
	/**
	 * Kept so a test can call pause().resume() on MainActivity and make it act on a result that
	 * was handed in.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * The tab WebView of the main activity; it holds the "appvideo" interface and receives every
	 * javascript: URL that the tests check.
	 */
	private WebView page;
	/**
	 * Set only by openFlashPlayer; flashPage reads it.
	 */
	private Activity flash;

	@After
	public void stop() {
		// The activities are finished before standIns is closed. Tests that never call logIn would
		// leave standIns null at this point.
		Host.finish();
		standIns.close();
	}

	private void logIn() throws Exception {
		// Host.standIns has to run before launch, so the app finds them when it starts.
		standIns = Host.standIns(Host.owner());
		controller = Host.launch();
		main = controller.get();
		// The network is switched on before logging in. Both the log-in and the page field depend
		// on the launched activity, so this order has to stay.
		Host.network(true);
		Host.logIn(main, "owner", "secret");
		page = main.findViewById(R.id.tab_controllable_webview);
	}

	private BaseWebViewFragment.JavaScript appvideo() {
		// The cast is the JavaScript type of BaseWebViewFragment, which the page code uses to
		// reach startVideo and nextVideo.
		return (BaseWebViewFragment.JavaScript) shadowOf(page).getJavascriptInterface("appvideo");
	}

	/** Runs a call as the WebView does, on a thread of its own (its JS bridge or its loader). */
	private static <T> T onWebViewThread(Callable<T> call) throws Exception {
		// get() blocks until the call ends and rethrows its exception wrapped in an
		// ExecutionException, so a failure on the other thread still fails the test.
		return Executors.newSingleThreadExecutor().submit(call).get();
	}

	/** What the page's script does: appvideo.startVideo(gtvid, title); the app asks the device. */
	private Intent startVideo() {
		appvideo().startVideo(GTVID, "ニュース");
		// Waits up to 5000 ms for either outcome: a started activity, or a dialog that is showing.
		// With the choice dialog, nothing has started yet.
		Host.await(() -> shadowOf(main).peekNextStartedActivity() != null
				|| ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		// peek does not take the intent off the queue, so a later getNextStartedActivity still
		// sees it. When only the dialog appeared, the result here is null.
		return shadowOf(main).peekNextStartedActivity();
	}

	@Test
	public void theInternalPlayerGetsTheStreamAndSubtitlesAndReportsBackToThePage() throws Exception {
		logIn();
		startVideo();
		Dialog choice = ShadowDialog.getLatestDialog();
		// OK on the choice dialog picks the internal player, and only then is
		// StreamingVideoActivity started.
		Host.tap(choice.findViewById(R.id.playworning_ok_btn));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(StreamingVideoActivity.class.getName(), started.getComponent().getClassName());
		String host = "http://" + main.getGtvHost() + "/";
		String session = main.getGtvSession();
		// The expected path is host/gtvid.m3u8 with four query values: the session, the MD5 of the
		// developer_id string, starttime=5 and ua=4.
		assertEquals(host + GTVID + ".m3u8?gtvsession=" + session + "&dev_id="
				+ CryptUtils.md5(main.getString(R.string.developer_id)) + "&starttime=5&ua=4",
				started.getStringExtra("mediaPath"));

		StreamingVideoActivity player = Host.open(StreamingVideoActivity.class, started);
		// The subtitle button becoming visible is the sign that the subtitles were loaded.
		Host.await(() -> player.findViewById(R.id.activity_video_button_subtitle).getVisibility() == View.VISIBLE, 5000);
		// the subtitle at 16 s of the recording shows at 6 s of the stream
		Host.play(7000 - player.getCurrentPosition());
		assertEquals("こんばんは", ((TextView) player.findViewById(R.id.activity_video_text_subtitle)).getText().toString());
		// Six more seconds pass before going back, so the position reported to the page is later
		// than the start.
		Host.play(6000);

		// Host.back leaves the player and returns the result intent. The page then has to load
		// set_current_time with the lastPlayPosition extra from that intent.
		Intent result = Host.back(player, main, started);
		assertEquals(3, shadowOf(player).getResultCode());
		assertEquals("javascript:set_current_time(" + result.getIntExtra("lastPlayPosition", 0) + ")",
				shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void theStoredExternalChoiceOpensTheExternalPlayer() throws Exception {
		logIn();
		// Both settings are stored before startVideo. Turning the warning off means no choice
		// dialog, and "external" means the app sends a view intent.
		AppSettings.setVideoWorning(main, "false");
		AppSettings.setVideoPlayer(main, "external");

		Intent started = startVideo();

		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("video/mp4", started.getType());
		// The external request ends with ua=5, while the internal one ends with ua=4.
		assertTrue(started.getDataString(), started.getDataString().endsWith("&starttime=5&ua=5"));
	}

	/** With the flash choice stored, the page's startVideo opens the device's page in the flash player. */
	private Intent openFlashPlayer() {
		AppSettings.setVideoWorning(main, "false");
		AppSettings.setFlashVideo(main, "true");
		Intent started = startVideo();
		// The flash player is started straight away; no dialog comes first, because the warning
		// setting is "false".
		assertEquals(FlashVideoActivity.class.getName(), started.getComponent().getClassName());
		flash = Host.open(FlashVideoActivity.class, started);
		return started;
	}

	private WebView flashPage() {
		// The flash page is the first child of the activity's content view; the test depends on
		// that layout.
		return (WebView) ((android.view.ViewGroup) flash.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void theStoredFlashChoiceOpensThePageOfTheDevice() throws Exception {
		logIn();
		openFlashPlayer();
		WebView view = flashPage();
		String url = shadowOf(view).getLastLoadedUrl();
		// The same interception the WebView makes for its first URL; the body comes back with the
		// programme title in it.
		WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
		assertTrue(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8).contains("ニュース"));

		// the device stops answering while the page loads: the error shows on the main thread
		standIns.close();
		// After close, the same request is made on another thread, as the WebView's loader does.
		// The error dialog only appears once Host.idle runs the main looper.
		onWebViewThread(() -> shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url));
		Host.idle();
		assertEquals(flash.getString(R.string.flash_load_error_dialog_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theFlashPlayersEndReachesThePageOnceAndThePagesNextVideoLoadsOnTheMainThread() throws Exception {
		logIn();
		Intent started = openFlashPlayer();
		WebView view = flashPage();

		onWebViewThread(() -> {
			((FlashVideoActivity.JavaScript) shadowOf(view).getJavascriptInterface("appvideo")).completeVideo();
			return null;
		});
		Host.idle();
		assertTrue(flash.isFinishing());
		// Robolectric does not pass results back by itself, so the flash result is handed to
		// MainActivity here; pause().resume() then lets it act on it.
		shadowOf(main).receiveResult(started, shadowOf(flash).getResultCode(), shadowOf(flash).getResultIntent());
		controller.pause().resume();
		// The 1500 ms of play gives the page time to load movieComplete().
		Host.play(1500);
		assertEquals("javascript:movieComplete()", shadowOf(page).getLastLoadedUrl());

		String next = "http://portal.example/program/" + GTVID;
		onWebViewThread(() -> {
			appvideo().nextVideo(next);
			return null;
		});
		// Straight after the bridge call, the URL is not loaded yet. That proves nextVideo posts
		// the load to the main thread and does not load it from the bridge thread.
		assertNotEquals(next, shadowOf(page).getLastLoadedUrl());
		Host.idle();
		assertEquals(next, shadowOf(page).getLastLoadedUrl());

		controller.pause().resume();
		Host.play(1500);
		// A second resume must not load movieComplete() again, so the completion reaches the page
		// only once.
		assertEquals(next, shadowOf(page).getLastLoadedUrl());
	}
}
