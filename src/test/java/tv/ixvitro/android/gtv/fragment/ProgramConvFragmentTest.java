/*
 * Tests the converted tab of MainActivity and downloads through DownloadService. Each test logs in
 * through Host against the account it passes to Host.standIns, opens the G device tab and then the
 * converted tab, and waits for rows. The tests act through the row dialogs, a pull-down gesture
 * and progress broadcasts. They then check the rows, the list header, the files in the app's file
 * directory, the "downdata" JSON in the "IxvitroData" preferences and the download notification.
 */
package tv.ixvitro.android.gtv.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import standin.Account;
import standin.Recording;
import standin.StandIns;
import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.Service.DownloadService;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.constant.TabTag;

/** The converted tab and downloading, through MainActivity against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProgramConvFragmentTest {
	/**
	 * The two gtvids are used in file names and expected URLs. SavedProgramFragmentTest uses them
	 * as well.
	 */
	static final String NEWS = "1SJP00011700000000";
	static final String DRAMA = "1SJP00021700003600";
	private StandIns standIns;
	/**
	 * Kept so a test can change the recordings or delete one after the tab has loaded.
	 */
	private Account account;
	private MainActivity main;

	@After
	public void stop() {
		Host.finish();
		standIns.close();
	}

	private void openConvertedTab(Account owner) throws Exception {
		account = owner;
		// Host.standIns has to run before launch and log-in, so the app finds the account's
		// recordings.
		standIns = Host.standIns(account);
		main = Host.launch().get();
		Host.network(true);
		Host.logIn(main, "owner", "secret");
		// The G device tab is selected and the looper idled before switching to the converted tab.
		main.selecGDeviceTab(null);
		Host.idle();
		((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(TabTag.PROGRAM_CONV);
		// The wait ends as soon as the first row shows. Tests that change the list afterwards wait
		// again with a row count.
		Host.await(() -> rows().size() > 0, 5000);
	}

	private List<String> rows() {
		return Host.rows(main);
	}

	private Dialog tapRow(String title) {
		return Host.tapRow(main, title);
	}

	/** A finger pulling the list down from its top. */
	private static void pullDown(View list) {
		// The list is settled first, so the gesture starts from the top of the list at rest.
		Host.settle(200);
		long t = android.os.SystemClock.uptimeMillis();
		// The press starts at y 5. Then 22 moves go from y 25 to 445 in steps of 20, and the
		// finger lifts at 445. Every event uses the same time t as its down time and event time.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		for (int y = 25; y <= 445; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 445, 0));
		Host.idle();
	}

	/** The title of the download notification, as the status bar shows it. */
	private String notificationTitle() {
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first notification is read. Its title is the "android.title" extra, which is
		// the key Notification uses for the title.
		return shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.title").toString();
	}

	private JSONArray saved() throws Exception {
		String json = main.getSharedPreferences("IxvitroData", Context.MODE_PRIVATE).getString("downdata", "");
		// When nothing has been saved the stored value is empty, and an empty array comes back, so
		// callers can check length() without a null test.
		return json.isEmpty() ? new JSONArray() : new JSONObject(json).getJSONArray("downdata");
	}

	@Test
	public void theConvertedTabListsTheRecordingsWithTheirStates() throws Exception {
		openConvertedTab(Host.owner());

		// Five recordings in five states. The rows come back in the order the list shows them.
		assertEquals(List.of("ニュース7:DL残:9", "連続ドラマ:DL残:9", "映画:変換中", "スポーツ:変換待ち", "音楽:非対応"), rows());
		assertEquals("DLファイル数：0/3個　総容量：0M", ((TextView) main.findViewById(R.id.listheader)).getText().toString());
	}

	@Test
	public void pullingRefreshesAndAnAuthFailureLogsInAgain() throws Exception {
		openConvertedTab(Host.owner());
		// The new recording is added to the account after the first load. restartRecorders is
		// needed so the recorder lists it.
		account.recordings(new Recording("1SJP00061700018000", "天気", "ＮＨＫ総合", 1, new double[] {5},
				new int[] {240000}, true));
		standIns.restartRecorders();
		String oldSession = main.getGtvSession();

		pullDown(main.findViewById(R.id.listView1));
		// The new programme is expected as a sixth row at the end, within 8000 ms.
		Host.await(() -> rows().size() == 6, 8000);

		assertEquals("天気:DL残:9", rows().get(5));
		// The session has changed after the pull. That shows the refresh logged in again and did
		// not keep the old session.
		assertFalse(oldSession.equals(main.getGtvSession()));
	}

	@Test
	public void theProgrammeDialogDeletesAndOpensTheDetailOnTheDevice() throws Exception {
		openConvertedTab(Host.owner());

		Dialog dialog = tapRow("映画");
		assertEquals("映画", ((TextView) dialog.findViewById(R.id.dialog_title_tV)).getText().toString());
		// A recording that is not ready to download shows its download button as INVISIBLE. At the
		// limit, the same button is GONE.
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dialog_download_bt).getVisibility());
		Host.tap(dialog.findViewById(R.id.dialog_delete_bt));
		Host.await(() -> rows().size() == 4, 5000);
		assertFalse(rows().toString(), rows().toString().contains("映画"));

		Host.tap(tapRow("連続ドラマ").findViewById(R.id.dialog_detail_bt));
		assertEquals(TabTag.G_DEVICE, ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		// Detail opens the player route for the gtvid on the device, in the G device tab.
		assertEquals("http://" + main.getGtvHost() + "/main.ixvitro#/viewer/player.ixvitro?gtvid=" + DRAMA,
				main.getCurrentGTVDeviceUri().toString());
	}

	@Test
	public void aDownloadFetchesTheFilesChecksThemAndSavesTheProgramme() throws Exception {
		openConvertedTab(Host.owner());

		Host.download(main, "ニュース7");
		assertTrue(rows().contains("ニュース7:ダウンロード完了"));

		File dir = main.getFileDir();
		// The .ts file is the four segments joined together: 240000 + 150000 + 240000 + 260000 =
		// 890000 bytes.
		assertEquals(240000 + 150000 + 240000 + 260000, new File(dir, NEWS + ".ts").length());
		assertTrue(new File(dir, NEWS + ".m3u8").isFile());
		assertTrue(new File(dir, NEWS + ".vtt").isFile());
		assertFalse("the key file is read and deleted", new File(dir, NEWS + ".gara").exists());
		JSONObject saved = saved().getJSONObject(0);
		assertEquals(NEWS, saved.getString("gtvid"));
		assertEquals(1, saved.getInt("oldver"));
		// The saved entry keeps a 32-character key_of_key. Since the .gara file is gone
		// afterwards, this saved value is what remains of the key.
		assertEquals(32, saved.getString("key_of_key").length());
		JSONArray bad = saved.getJSONArray("dvrerrors");
		// Each recording error is saved as a from/to range in seconds, in order.
		assertEquals("[{\"from\":5,\"to\":10},{\"from\":15,\"to\":21}]", bad.toString());
		assertEquals("DLファイル数：1/3個　総容量：0M", ((TextView) main.findViewById(R.id.listheader)).getText().toString());
		assertEquals(main.getString(R.string.download_notification_title_done), notificationTitle());
	}

	@Test
	public void aPartialTsIsResumedFromWhereItStopped() throws Exception {
		openConvertedTab(Host.owner());
		// Eight known bytes stand in for a download that stopped part way.
		byte[] head = {1, 2, 3, 4, 5, 6, 7, 8};
		Files.write(new File(main.getFileDir(), DRAMA + ".ts").toPath(), head);

		Host.download(main, "連続ドラマ");
		assertTrue(rows().contains("連続ドラマ:ダウンロード完了"));

		byte[] ts = Files.readAllBytes(new File(main.getFileDir(), DRAMA + ".ts").toPath());
		// The file ends at 480000 bytes and still starts with the eight bytes written before. So
		// the download appended to the partial file and did not start again.
		assertEquals(480000, ts.length);
		assertArrayEquals(head, java.util.Arrays.copyOf(ts, 8));
		assertEquals(0, saved().getJSONObject(0).getInt("oldver"));
	}

	@Test
	public void aRecorderThatIgnoresTheRangeSendsTheWholeTsWhichReplacesThePartialOne() throws Exception {
		// With ignoringRange the recorder sends the whole file even when a range was asked for.
		openConvertedTab(Host.owner().ignoringRange());
		Files.write(new File(main.getFileDir(), DRAMA + ".ts").toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});

		Host.download(main, "連続ドラマ");

		assertTrue(rows().contains("連続ドラマ:ダウンロード完了"));
		// The length is 480000, not 480008, so the whole body replaced the partial file and was
		// not appended to it.
		assertEquals(480000, new File(main.getFileDir(), DRAMA + ".ts").length());
	}

	@Test
	public void aFailedDownloadSaysSoAndRemovesItsFiles() throws Exception {
		openConvertedTab(Host.owner());
		File dir = main.getFileDir();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		// With the file directory removed, the download has nowhere to write, which forces it to
		// fail.
		assertTrue(dir.delete());

		Host.download(main, "ニュース7");
		assertTrue(rows().contains("ニュース7:ダウンロード失敗"));

		assertEquals(main.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
		// A failed download leaves no saved entry.
		assertEquals(0, saved().length());
		assertEquals(main.getString(R.string.download_notification_title_fail), notificationTitle());
	}

	@Test
	public void progressIsScaledByFileAndShownOnTheRow() throws Exception {
		openConvertedTab(Host.owner());
		Dialog dialog = tapRow("連続ドラマ");
		// The drama is deleted on the recorder after the dialog opens, so the real download fails.
		// After that, only the broadcasts below drive the row.
		account.delete(DRAMA);
		Host.tap(dialog.findViewById(R.id.dialog_download_bt));
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		assertEquals(main.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());

		main.getApplicationContext().sendBroadcast(new Intent(DownloadService.BROADCAST_ACTION)
				.putExtra("status", DownloadService.DOWNLOAD_STATUS_PROGRESS).putExtra("gtvid", DRAMA)
				.putExtra("ext", "ts").putExtra("progress", 50.0));
		Host.idle();
		// A ts file at 50 shows as 55%.
		assertEquals("連続ドラマ:ダウンロード中 (55%) ", rows().get(1));
		main.getApplicationContext().sendBroadcast(new Intent(DownloadService.BROADCAST_ACTION)
				.putExtra("status", DownloadService.DOWNLOAD_STATUS_PROGRESS).putExtra("gtvid", DRAMA)
				.putExtra("ext", "m3u8").putExtra("progress", 50.0));
		Host.idle();
		// The same 50 on the m3u8 file shows as 05%. The number is padded to two digits, and the
		// trailing space is part of the text.
		assertEquals("連続ドラマ:ダウンロード中 (05%) ", rows().get(1));
	}

	static JSONObject savedProgramme(String gtvid, String title) throws Exception {
		// The fields of a saved entry. Three of them are enough to reach the limit shown in the
		// header as n/3.
		return new JSONObject().put("gtvid", gtvid).put("startdate", "2023-11-15 07:00:00").put("duration", 1800)
				.put("ch", 1).put("title", title).put("description", title).put("genre", "0/0").put("favorite", 0)
				.put("bc", "ＢＳ１").put("bc_tags", "").put("ts", 1).put("conv_state", 1).put("conv_size", 1048576)
				.put("down_count", 1);
	}

	@Test
	public void atTheLimitTheHeaderWarnsAndLeadsToThePointService() throws Exception {
		openConvertedTab(Host.owner());
		JSONArray three = new JSONArray();
		for (int i = 1; i <= 3; i++) {
			three.put(savedProgramme("1SJP000" + i + "1600000000", "保存" + i));
		}
		// The test moves to the setting tab and writes the preferences with commit, which writes
		// them at once. Selecting the converted tab again then rebuilds it from the three saved
		// entries.
		main.selectSettingTab();
		Host.idle();
		main.getSharedPreferences("IxvitroData", Context.MODE_PRIVATE).edit()
				.putString("downdata", new JSONObject().put("downdata", three).toString()).commit();
		((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(TabTag.PROGRAM_CONV);
		Host.await(() -> rows().size() > 0, 5000);

		assertEquals(View.VISIBLE, main.findViewById(R.id.listheaderwarning).getVisibility());
		// At the limit the download button is GONE, not INVISIBLE.
		assertEquals(View.GONE, tapRow("ニュース7").findViewById(R.id.dialog_download_bt).getVisibility());
		Host.tap(main.findViewById(R.id.tableheader));
		AlertDialog point = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the alert that opens from the header leads to the point page of the TV site.
		point.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("http://portal.example/point", main.getCurrentTVSiteUri().toString());
	}
}
