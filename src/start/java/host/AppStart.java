/*
 * The app's start in its host, Robolectric: `mvn test -Dtest=AppStart` starts the stand-in
 * servers, opens MainActivity as a user's launch would, and shows each screen a user goes
 * through (its texts printed, a PNG saved as target/screen-NAME.png): the first screen, then the
 * log-in (ID "owner", password "secret") and the connection screen; and (p2p) the same log-in for a
 * recorder whose addresses don't answer, reached through the P2P tunnel; and (watch) the TV site
 * and device tabs, each logged in by its page, and a programme started from the device page's
 * script, chosen for the app's own player; and (download) a programme downloaded from the
 * converted tab to the saved tab and played there through the app's local web server. Each player
 * is shown while it plays; back hands its result to the app, and what the app did is printed.
 */
package host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowDialog;

import standin.Account;
import standin.StandIns;
import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.LocalVideoActivity;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.activity.StreamingVideoActivity;
import tv.ixvitro.android.gtv.constant.TabTag;
import tv.ixvitro.android.gtv.fragment.BaseWebViewFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandIns standIns = Host.standIns(Host.owner());
		try {
			ActivityController<MainActivity> app = Host.launch();
			Host.network(true);
			Host.settle(500);
			show(app.get(), "start");

			Host.logIn(app.get(), "owner", "secret");
			app.get().selectSettingTab();
			Host.settle(1000);
			show(app.get(), "connection");
		} finally {
			Host.finish();
			standIns.close();
		}
	}

	@Test
	public void p2p() throws Exception {
		StandIns standIns = Host.standIns(
				new Account("owner", "secret", "3").reachable(false, false).p2p("DID-0001", "k3y"));
		try {
			ActivityController<MainActivity> app = Host.launch();
			Host.network(true);
			Host.logIn(app.get(), "owner", "secret");
			app.get().selectSettingTab();
			Host.settle(1000);
			show(app.get(), "p2p");
		} finally {
			Host.finish();
			standIns.close();
		}
	}

	@Test
	public void watch() throws Exception {
		StandIns standIns = Host.standIns(Host.owner());
		try {
			MainActivity main = Host.launch().get();
			Host.network(true);
			Host.logIn(main, "owner", "secret");
			WebView site = main.findViewById(R.id.tab_controllable_webview);
			System.out.println("TV site page: " + Host.posted(site) + " -> " + Host.loadPosted(site)
					+ ", session " + main.getGtvTvSiteSession());
			show(main, "tv-site");

			main.selecGDeviceTab(null);
			Host.idle();
			WebView device = main.findViewById(R.id.tab_controllable_webview);
			System.out.println("device page: " + Host.posted(device) + " -> " + Host.loadPosted(device)
					+ ", session " + main.getGtvDeviceSession());
			show(main, "device");

			// the page's script: appvideo.startVideo(gtvid, title)
			((BaseWebViewFragment.JavaScript) shadowOf(device).getJavascriptInterface("appvideo"))
					.startVideo("1SJP00011700000000", "ニュース7");
			Host.await(() -> ShadowDialog.getLatestDialog() != null, 5000);
			Dialog choice = ShadowDialog.getLatestDialog();
			System.out.println("---- dialog: " + Host.texts(choice.getWindow().getDecorView()));
			Host.tap(choice.findViewById(R.id.playworning_ok_btn));
			Intent started = shadowOf(main).getNextStartedActivity();
			System.out.println("player: " + started.getStringExtra("mediaPath"));
			StreamingVideoActivity player = Host.open(StreamingVideoActivity.class, started);
			Host.await(() -> player.findViewById(R.id.activity_video_button_subtitle).isShown(), 5000);
			Host.tap(player.findViewById(R.id.activity_video_button_subtitle));
			Host.play(7000 - player.getCurrentPosition());
			show(player, "player");
			Host.play(6000);
			Intent result = Host.back(player, main, started);
			System.out.println(result(player, result) + "; the page's call: " + shadowOf(device).getLastLoadedUrl());
		} finally {
			Host.finish();
			standIns.close();
		}
	}

	@Test
	public void download() throws Exception {
		StandIns standIns = Host.standIns(Host.owner());
		try {
			MainActivity main = Host.launch().get();
			Host.network(true);
			Host.logIn(main, "owner", "secret");
			Host.download(main, "ニュース7");
			show(main, "converted");

			((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(TabTag.SAVED_PROGRAM);
			Host.await(() -> Host.rows(main).size() > 0, 3000);
			show(main, "saved");

			Host.tapRow(main, "ニュース7");
			Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.playworning_ok_btn));
			Intent started = shadowOf(main).getNextStartedActivity();
			LocalVideoActivity player = Host.open(LocalVideoActivity.class, started);
			// a segment by its byte range, from the app's server, as a real player reads it
			java.net.HttpURLConnection segment = (java.net.HttpURLConnection)
					new java.net.URL("http://localhost:8089/1SJP00011700000000.ts").openConnection();
			segment.setRequestProperty("Range", "bytes=240000-389999");
			System.out.println("segment: " + segment.getResponseCode() + " " + segment.getHeaderField("Content-Range"));
			Host.play(1500);
			show(player, "local-player");
			Intent result = Host.back(player, main, started);
			System.out.println(result(player, result) + "; the saved entry: "
					+ main.getSharedPreferences("IxvitroData", 0).getString("downdata", ""));
		} finally {
			Host.finish();
			standIns.close();
		}
	}

	/** What a player handed back: its result code, position and play time. */
	static String result(Activity player, Intent result) {
		return "player's result: " + shadowOf(player).getResultCode() + ", position "
				+ result.getIntExtra("lastPlayPosition", 0) + " s, play time " + result.getIntExtra("playtime", 0) + " ms";
	}

	static void show(Activity activity, String name) throws Exception {
		System.out.println("---- screen: " + name + " ----");
		for (String text : Host.texts(activity.getWindow().getDecorView())) {
			System.out.println(text);
		}
		File png = new File("target/screen-" + name + ".png");
		Host.screenshot(activity, png);
		System.out.println("---- saved " + png);
	}
}
