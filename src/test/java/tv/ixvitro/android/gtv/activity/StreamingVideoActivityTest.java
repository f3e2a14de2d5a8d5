package tv.ixvitro.android.gtv.activity;

import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
	static final String GTVID = "1SJP00011700000000";
	private StandIns standIns;
	private MainActivity main;
	private WebView page;

	@After
	public void stop() {
		Host.finish();
		standIns.close();
	}

	private void logIn() throws Exception {
		standIns = Host.standIns(Host.owner());
		main = Host.launch().get();
		Host.network(true);
		Host.logIn(main, "owner", "secret");
		page = main.findViewById(R.id.tab_controllable_webview);
	}

	/** What the page's script does: appvideo.startVideo(gtvid, title); the app asks the device. */
	private Intent startVideo() {
		BaseWebViewFragment.JavaScript appvideo =
				(BaseWebViewFragment.JavaScript) shadowOf(page).getJavascriptInterface("appvideo");
		appvideo.startVideo(GTVID, "ニュース");
		Host.await(() -> shadowOf(main).peekNextStartedActivity() != null
				|| ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		return shadowOf(main).peekNextStartedActivity();
	}

	@Test
	public void theInternalPlayerGetsTheStreamAndSubtitlesAndReportsBackToThePage() throws Exception {
		logIn();
		startVideo();
		Dialog choice = ShadowDialog.getLatestDialog();
		Host.tap(choice.findViewById(R.id.playworning_ok_btn));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(StreamingVideoActivity.class.getName(), started.getComponent().getClassName());
		String host = "http://" + main.getGtvHost() + "/";
		String session = main.getGtvSession();
		assertEquals(host + GTVID + ".m3u8?gtvsession=" + session + "&dev_id="
				+ CryptUtils.md5(main.getString(R.string.developer_id)) + "&starttime=5&ua=4",
				started.getStringExtra("mediaPath"));

		StreamingVideoActivity player = Host.open(StreamingVideoActivity.class, started);
		Host.await(() -> player.findViewById(R.id.activity_video_button_subtitle).getVisibility() == View.VISIBLE, 5000);
		// the subtitle at 16 s of the recording shows at 6 s of the stream
		Host.play(7000 - player.getCurrentPosition());
		assertEquals("こんばんは", ((TextView) player.findViewById(R.id.activity_video_text_subtitle)).getText().toString());
		Host.play(6000);

		Intent result = Host.back(player, main, started);
		assertEquals(3, shadowOf(player).getResultCode());
		assertEquals("javascript:set_current_time(" + result.getIntExtra("lastPlayPosition", 0) + ")",
				shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void theStoredExternalChoiceOpensTheExternalPlayer() throws Exception {
		logIn();
		AppSettings.setVideoWorning(main, "false");
		AppSettings.setVideoPlayer(main, "external");

		Intent started = startVideo();

		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("video/mp4", started.getType());
		assertTrue(started.getDataString(), started.getDataString().endsWith("&starttime=5&ua=5"));
	}

	@Test
	public void theStoredFlashChoiceOpensThePageOfTheDevice() throws Exception {
		logIn();
		AppSettings.setVideoWorning(main, "false");
		AppSettings.setFlashVideo(main, "true");

		Intent started = startVideo();
		assertEquals(FlashVideoActivity.class.getName(), started.getComponent().getClassName());

		Activity flash = Host.open(FlashVideoActivity.class, started);
		WebView view = (WebView) ((android.view.ViewGroup) flash.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(view).getLastLoadedUrl();
		WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
		assertTrue(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8).contains("ニュース"));
	}
}
