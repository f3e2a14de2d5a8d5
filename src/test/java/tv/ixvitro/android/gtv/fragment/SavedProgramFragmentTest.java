/*
 * Tests the saved tab of MainActivity and local playback. openSavedTab logs in, downloads two
 * recordings through Host and selects the tab. The tests then use the row buttons, long-press and
 * click on the list. The players are opened with the intents that MainActivity queued, and the get
 * helper makes plain HTTP requests to the local servers on ports 8089 and 8080 while a player is
 * open. Other checks read the saved "downdata" JSON, the started intents and the tab or URL that
 * opens after each dialog.
 */
package tv.ixvitro.android.gtv.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import standin.Account;
import standin.Recording;
import standin.StandIns;
import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.LocalVideoActivity;
import tv.ixvitro.android.gtv.activity.LocalVideoExternalViewActivity;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.bean.ProgramInfo;
import tv.ixvitro.android.gtv.constant.TabTag;

/** The saved tab and playing a downloaded programme through the app's local web server. */
@RunWith(RobolectricTestRunner.class)
public class SavedProgramFragmentTest {
	static final String NEWS = ProgramConvFragmentTest.NEWS;
	static final String DRAMA = ProgramConvFragmentTest.DRAMA;
	private StandIns standIns;
	private Recording news;
	private MainActivity main;
	/**
	 * Set only by the tests that open a player.
	 */
	private Activity player;

	@After
	public void stop() {
		Host.finish();
		// The API 19 test and the serialization test never call openSavedTab, so standIns may be
		// null here.
		if (standIns != null) {
			standIns.close();
		}
	}

	/** Logs in, downloads the news and the drama and opens the saved tab. */
	private void openSavedTab() throws Exception {
		// The news has eight 5-second segments, one of which is only 150000 bytes, so its .ts file
		// is 7 × 240000 + 150000 = 1830000 bytes. It also has one subtitle cue at 2 s.
		news = new Recording(NEWS, "ニュース7", "ＮＨＫ総合", 1, new double[] {5, 5, 5, 5, 5, 5, 5, 5},
				new int[] {240000, 150000, 240000, 240000, 240000, 240000, 240000, 240000}, true)
				.subtitles("WEBVTT\n\n00:00:02.000 --> 00:00:04.000\nこんばんは\n");
		standIns = Host.standIns(new Account("owner", "secret", "3").recordings(news,
				new Recording(DRAMA, "連続ドラマ", "ＢＳ１", 1, new double[] {5, 5}, new int[] {240000, 240000}, false)));
		main = Host.launch().get();
		Host.network(true);
		Host.logIn(main, "owner", "secret");
		Host.download(main, "ニュース7");
		Host.download(main, "連続ドラマ");
		saved();
	}

	private void saved() {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(TabTag.SAVED_PROGRAM);
		// The wait ends when the saved list shows any row, within 3000 ms.
		Host.await(() -> Host.rows(main).size() > 0, 3000);
	}

	/**
	 * The body is returned through body[0], and the return value is the status code and the
	 * Content-Range header. Without a range, the header is absent and the result reads "200 null".
	 */
	private static String get(String url, String range, byte[][] body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) {
			http.setRequestProperty("Range", range);
		}
		try (InputStream in = http.getInputStream()) {
			body[0] = in.readAllBytes();
		}
		return http.getResponseCode() + " " + http.getHeaderField("Content-Range");
	}

	@Test
	public void theSavedTabListsTheDownloadsAndALoginOfVersionThreeOpensOnIt() throws Exception {
		openSavedTab();

		assertEquals(List.of("ニュース7:", "連続ドラマ:"), Host.rows(main));
		assertEquals("DLファイル数：2/3個　総容量：2M", ((TextView) main.findViewById(R.id.listheader)).getText().toString());

		// The activity is finished and launched again with no new log-in. The saved tab then has
		// to be the tab that opens first.
		Host.finish();
		main = Host.launch().get();
		assertEquals(TabTag.SAVED_PROGRAM, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void theRowButtonAndTheLongPressDialogDeleteAfterAsking() throws Exception {
		openSavedTab();
		ListView list = main.findViewById(R.id.listView1);

		// The delete button of the first row only asks first; nothing is removed until the
		// positive button is pressed.
		Host.tap(list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.delete_alert_message), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(List.of("連続ドラマ:"), Host.rows(main));
		// Deleting the row also deletes the .ts file of the programme.
		assertFalse(new File(main.getFileDir(), NEWS + ".ts").exists());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// In this long-press dialog, dialog_download_bt is the delete action, and it also asks for
		// confirmation.
		Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_download_bt));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(List.of(), Host.rows(main));
		// After the last delete, the saved preferences hold an empty array, not an empty string.
		assertEquals("{\"downdata\":[]}",
				main.getSharedPreferences("IxvitroData", Context.MODE_PRIVATE).getString("downdata", ""));
	}

	@Test
	public void theLongPressDialogOpensTheTvSiteAndTheDevicePage() throws Exception {
		openSavedTab();
		ListView list = main.findViewById(R.id.listView1);

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// In the saved tab, dialog_detail_bt opens the device page for the programme.
		Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_detail_bt));
		assertEquals("http://" + main.getGtvHost() + "/main.ixvitro#/viewer/player.ixvitro?gtvid=" + DRAMA,
				main.getCurrentGTVDeviceUri().toString());

		// The saved tab is opened again, and the list is fetched again, before the second
		// long-press.
		saved();
		list = main.findViewById(R.id.listView1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// Here dialog_delete_bt opens the TV site tab, with the gtvid in the URL.
		Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_bt));
		assertEquals(TabTag.TV_SITE, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertTrue(main.getCurrentTVSiteUri().toString().endsWith("gtvid=" + DRAMA));
	}

	@Test
	public void aSavedProgrammePlaysThroughTheLocalServerAndItsPositionIsKept() throws Exception {
		openSavedTab();
		ListView list = main.findViewById(R.id.listView1);
		list.performItemClick(null, 0, 0);
		Host.idle();
		Dialog choice = ShadowDialog.getLatestDialog();
		Host.tap(choice.findViewById(R.id.playworning_ok_btn));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LocalVideoActivity.class.getName(), started.getComponent().getClassName());
		// A programme that was never played starts at position 0.
		assertEquals(0, started.getIntExtra("currentPlayPosition", -1));

		player = Host.open(LocalVideoActivity.class, started);
		assertEquals(View.VISIBLE, player.findViewById(R.id.activity_video_button_subtitle).getVisibility());
		byte[][] body = new byte[1][];
		assertEquals("200 null", get("http://localhost:8089/" + NEWS + ".m3u8", null, body));
		String playlist = new String(body[0], StandardCharsets.UTF_8);
		// The playlist points at the second segment by byte range: 150000 bytes starting after the
		// 240000 bytes of the first.
		assertTrue(playlist, playlist.contains("#EXT-X-BYTERANGE:150000@240000"));
		// The range asks for bytes 240000 to 389999, which is 150000 bytes. The server replies
		// with 206 and the total size, 1830000.
		assertEquals("206 bytes 240000-389999/1830000", get("http://localhost:8089/" + NEWS + ".ts", "bytes=240000-389999", body));
		byte[] ts = Files.readAllBytes(new File(main.getFileDir(), NEWS + ".ts").toPath());
		assertArrayEquals(java.util.Arrays.copyOfRange(ts, 240000, 390000), body[0]);
		get("http://localhost:8089/" + NEWS + ".key", null, body);
		assertArrayEquals(news.key(), body[0]);

		// the second segment is too small for its length: the player skips past it
		Host.play(12000);
		assertEquals(main.getString(R.string.player_dvr_error_skip), ShadowToast.getTextOfLatestToast());
		Intent result = Host.back(player, main, started);
		JSONObject saved = new JSONObject(main.getSharedPreferences("IxvitroData", Context.MODE_PRIVATE)
				.getString("downdata", "")).getJSONArray("downdata").getJSONObject(0);
		// The position comes back in seconds and is saved in milliseconds, so 12 would be saved as
		// 12000. The playtime is saved as it comes.
		assertEquals(result.getIntExtra("lastPlayPosition", 0) * 1000, saved.getInt("currentPlayPosition"));
		assertEquals(result.getIntExtra("playtime", 0), saved.getInt("playtime"));
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.review_alert_message), shadowOf(review).getMessage().toString());
		review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Accepting the review alert opens the programme's page on the TV site.
		assertEquals("http://portal.example/g?g=" + NEWS, main.getCurrentTVSiteUri().toString());

		saved();
		list = main.findViewById(R.id.listView1);
		list.performItemClick(null, 0, 0);
		Host.idle();
		Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.playworning_ok_btn));
		// The second play starts at the position saved by the first, given in seconds again.
		assertEquals(result.getIntExtra("lastPlayPosition", 0),
				shadowOf(main).getNextStartedActivity().getIntExtra("currentPlayPosition", -1));
	}

	/** A saved entry with the fields a programme needs, as the saved list stores it. */
	private static JSONObject savedEntry(String gtvid, String title, String bc) throws Exception {
		// Only the fields that the saved list reads are filled, so ProgramInfo and the saved tab
		// can build a programme without a download.
		return new JSONObject().put("gtvid", gtvid).put("startdate", "2023-11-15 07:00:00").put("duration", 600)
				.put("ch", 1).put("title", title).put("description", "").put("genre", "").put("favorite", 0)
				.put("bc", bc).put("bc_tags", "").put("ts", 1).put("conv_state", 1).put("conv_size", 10)
				.put("down_count", 1);
	}

	@Test
	public void onApi19AMultichannelProgrammeWarnsAndPlaysInsideFromItsSavedSecond() throws Exception {
		// The saved position is 30000 ms, and audio_ch 0 is what makes the warning open.
		JSONObject drama = savedEntry(DRAMA, "連続ドラマ", "ＢＳ１").put("audio_ch", 0).put("currentPlayPosition", 30000);
		RuntimeEnvironment.getApplication().getSharedPreferences("IxvitroData", Context.MODE_PRIVATE).edit()
				.putString("downdata", new JSONObject().put("downdata", new JSONArray().put(drama)).toString()).commit();
		main = Host.launch().get();
		saved();
		// SDK_INT is set only after the launch and the tab, so just the click on the row sees
		// level 19. finally sets it back to 35.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			((ListView) main.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
			Host.idle();
			Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.playworning_ok_btn));
			AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.playworning_text_kitkat), shadowOf(warning).getMessage().toString());
			// The neutral button of the warning still plays inside the app.
			Host.tap(warning.getButton(AlertDialog.BUTTON_NEUTRAL));
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(LocalVideoActivity.class.getName(), started.getComponent().getClassName());
			// The 30000 ms saved are passed as 30 seconds.
			assertEquals(30, started.getIntExtra("currentPlayPosition", -1));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void aSavedProgrammeWithRecordingErrorsSurvivesSerialization() throws Exception {
		ProgramInfo info = new ProgramInfo(savedEntry(NEWS, "ニュース7", "ＮＨＫ総合")
				.put("dvrerrors", new JSONArray("[{\"from\":5,\"to\":10}]")));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The round trip goes through Java serialization, and both the JSON text and the dvrerrors
		// array come back intact.
		new ObjectOutputStream(bytes).writeObject(info);
		ProgramInfo read = (ProgramInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(info.getJsonString(), read.getJsonString());
		assertEquals(5, read.getDvrErrors().getJSONObject(0).getInt("from"));
	}

	@Test
	public void theExternalPlayerGetsTheProgrammeFromTheLocalServer() throws Exception {
		openSavedTab();
		ListView list = main.findViewById(R.id.listView1);
		list.performItemClick(null, 1, 1);
		Host.idle();
		// The external-player button starts LocalVideoExternalViewActivity, which hands the URL on
		// to another app.
		Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.playworning_external_player_btn));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LocalVideoExternalViewActivity.class.getName(), started.getComponent().getClassName());

		player = Host.open(LocalVideoExternalViewActivity.class, started);
		Intent external = shadowOf(player).getNextStartedActivity();
		assertEquals("http://localhost:8080/" + DRAMA + ".m3u8", external.getDataString());
		byte[][] body = new byte[1][];
		get("http://localhost:8080/" + DRAMA + ".m3u8", null, body);
		// This server lists segments by offset and length in the query, not by byte range. The
		// second segment starts at 240000 and is 240000 bytes long.
		assertTrue(new String(body[0], StandardCharsets.UTF_8).contains(DRAMA + ".ts?offset=240000&length=240000"));
		// The answer is a plain 200 with no Content-Range, and its body is exactly that segment.
		assertEquals("200 null", get("http://localhost:8080/" + DRAMA + ".ts?offset=240000&length=240000", null, body));
		assertEquals(240000, body[0].length);
	}
}
