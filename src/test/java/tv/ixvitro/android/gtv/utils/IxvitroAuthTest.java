/*
 * Exercises MainActivity's recorder login, connection status, network loss, reconnection, pending
 * checks during shutdown, and logout against servers built from an Account. start only launches
 * the app with the network on; each test then logs in through Host.logIn, or through the login
 * fields directly, and reads the results from AppSettings, the settings tab's text views, the
 * latest dialog or the latest toast. The Account sets the recorder's generation, which addresses
 * answer and which paid services apply, and tests can change reachability mid-test to simulate a
 * recovering recorder. The test withoutAPrefixLengthNoNetworkIsTheSame calls
 * NetworkUtils.isSameNetwork directly.
 */
package tv.ixvitro.android.gtv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import standin.Account;
import standin.StandIns;
import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.constant.TabTag;

/** Log in, connect, watch the network and log out, through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IxvitroAuthTest {
	private StandIns standIns;
	/**
	 * The controller is kept so tests can drive the activity's lifecycle (pause, stop, restart,
	 * destroy) themselves.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void stop() {
		Host.finish();
		if (standIns != null) {
			standIns.close();
		}
	}

	/**
	 * Does not log in; the network is on before the activity is returned, so a test that wants it
	 * off must switch it off afterwards.
	 */
	private MainActivity start(Account account) throws Exception {
		standIns = Host.standIns(account);
		controller = Host.launch();
		Host.network(true);
		return controller.get();
	}

	private static String tab(MainActivity activity) {
		return ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void logInStoresTheLoginAndReachesTheDeviceLocally() throws Exception {
		// Generation "3" makes the recorder answer only on its v3 auth path.
		MainActivity activity = start(new Account("owner", "secret", "3"));

		Host.logIn(activity, "owner", "secret");

		assertEquals("owner", AppSettings.getIxvitroId(activity));
		assertEquals(CryptUtils.md5("secret"), AppSettings.getIxvitroMd5Passwd(activity));
		// The login stores the ID, the MD5 of the password rather than the password, and the
		// recorder generation.
		assertEquals("3", AppSettings.getIxvitroDev(activity));
		assertEquals(TabTag.TV_SITE, tab(activity));
		assertTrue(activity.isGtvLogedin());
		// The session is the recorder's UUID with its hyphens removed, which is 32 characters
		// long.
		assertEquals(32, activity.getGtvSession().length());
		activity.selectSettingTab();
		Host.settle(300);
		assertEquals("接続中（ローカル）", text(activity, R.id.tab_setting_connection_status_text));
		assertEquals("参号機", text(activity, R.id.tab_setting_connection_ixvitro_device_text));
		// An account with no paid download limit keeps the default of 3, and with no paid ad
		// removal the ad line shows the text for "shown".
		assertEquals("3", text(activity, R.id.tab_setting_connection_download_limit_text));
		assertEquals("表示", text(activity, R.id.tab_setting_connection_adview_text));
		assertEquals("利用不可", text(activity, R.id.tab_setting_connection_p2p_text));
	}

	@Test
	public void paidServicesShowOnTheConnectionScreen() throws Exception {
		// Both paid services expire far in the future, so the screen shows the paid limit of 10
		// and the hidden-ad text.
		MainActivity activity = start(new Account("owner", "secret", "3")
				.paidDownlimit(10, "2999/01/01 00:00:00").paidAdRemoval("2999/01/01 00:00:00"));

		Host.logIn(activity, "owner", "secret");
		activity.selectSettingTab();
		Host.settle(300);

		assertEquals("10", text(activity, R.id.tab_setting_connection_download_limit_text));
		assertEquals("非表示", text(activity, R.id.tab_setting_connection_adview_text));
	}

	@Test
	public void aVersionTwoRecorderLogsInWithGtvAuthFor2() throws Exception {
		// Generation "2" makes the recorder answer only on its v2 auth path, with string-valued
		// JSON fields.
		MainActivity activity = start(new Account("owner", "secret", "2"));

		Host.logIn(activity, "owner", "secret");

		assertTrue(activity.isGtvLogedin());
		assertEquals(32, activity.getGtvSession().length());
		// The expected 2.13071 is the number after "GTV" in the recorder's "GTV2.130710" version
		// reply.
		assertEquals(2.13071, activity.getVersion(), 0.0001);
	}

	@Test
	public void theGlobalAddressIsUsedWhenTheLocalOneDoesNotAnswer() throws Exception {
		// The local address does not answer while the global one does; the recorder delays its
		// global check reply by 300 ms.
		MainActivity activity = start(new Account("owner", "secret", "3").reachable(false, true));

		Host.logIn(activity, "owner", "secret");

		assertEquals(IxvitroAuth.garaGtvLocation.GLOBAL, activity.getGtvLocation());
		assertTrue(activity.isGtvLogedin());
		activity.selectSettingTab();
		Host.settle(300);
		assertEquals("接続中（グローバル）", text(activity, R.id.tab_setting_connection_status_text));
	}

	@Test
	public void aWrongPasswordShowsTheLoginErrorDialog() throws Exception {
		MainActivity activity = start(new Account("owner", "secret", "3"));

		// The recorder answers a wrong password with login 200, so nothing is saved and the stored
		// ID stays empty.
		Host.logIn(activity, "owner", "wrong");

		assertEquals(activity.getString(R.string.msg_login_error), dialogMessage());
		assertEquals("", AppSettings.getIxvitroId(activity));
		assertFalse(activity.isGtvLogedin());
	}

	@Test
	public void anEmptyFieldShowsTheEmptyLoginDialog() throws Exception {
		MainActivity activity = start(new Account("owner", "secret", "3"));

		Host.logIn(activity, "owner", "");

		assertEquals(activity.getString(R.string.msg_empty_login_info), dialogMessage());
	}

	@Test
	public void withoutNetworkTheLoginSaysSo() throws Exception {
		MainActivity activity = start(new Account("owner", "secret", "3"));
		// The network is switched off after launch, because start turns it on.
		Host.network(false);

		Host.logIn(activity, "owner", "secret");

		assertEquals(activity.getString(R.string.msg_network_error), dialogMessage());
		assertEquals(activity.getString(R.string.msg_cannot_connect), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineOnlySettingsAndSavedOpenAndReconnectingChecksAgain() throws Exception {
		MainActivity activity = start(new Account("owner", "secret", "3"));
		Host.logIn(activity, "owner", "secret");
		String session = activity.getGtvSession();
		activity.selectSettingTab();
		Host.idle();

		Host.network(false);
		// Without a network, asking for the TV-site tab leaves the app on the settings tab, which
		// now shows the offline status.
		activity.selectTVSiteTab(null);
		Host.idle();
		assertEquals(TabTag.SETTING, tab(activity));
		assertEquals("オフライン", text(activity, R.id.tab_setting_connection_status_text));
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(TabTag.SAVED_PROGRAM);
		Host.idle();
		assertEquals(TabTag.SAVED_PROGRAM, tab(activity));

		Host.network(true);
		// The reconnect must reuse the earlier session, not log in again, so the session compared
		// afterwards is unchanged.
		Host.await(() -> activity.isOnline(), 3000);
		activity.selectTVSiteTab(null);
		Host.idle();
		assertEquals(TabTag.TV_SITE, tab(activity));
		assertTrue(activity.isGtvLogedin());
		assertEquals(session, activity.getGtvSession());
	}

	@Test
	public void aFailedConnectionIsCheckedAgainFromTheConfirmationScreen() throws Exception {
		// Neither address answers, so the login itself succeeds but the recorder is unreachable
		// and the status shows a failure.
		Account account = new Account("owner", "secret", "3").reachable(false, false);
		MainActivity activity = start(account);
		Host.logIn(activity, "owner", "secret");
		assertEquals(activity.getString(R.string.msg_cannot_connect), ShadowToast.getTextOfLatestToast());
		activity.selectSettingTab();
		Host.settle(300);
		assertEquals("接続失敗", text(activity, R.id.tab_setting_connection_status_text));

		Host.tap(activity.findViewById(R.id.tab_setting_connection_status_layout));
		// Reachability changes between opening the confirmation screen and tapping confirm, so
		// only the second check can succeed; the extra 1500 ms lets the status text catch up after
		// the login.
		account.reachable(true, true);
		Host.tap(activity.findViewById(R.id.tab_setting_do_connection_confirm_layout));
		Host.await(() -> activity.isGtvLogedin(), 5000);
		Host.settle(1500);

		assertEquals("接続中（ローカル）", text(activity, R.id.tab_setting_connection_status_text));
	}

	/** The user leaves the app before the check a second later runs; how many dialogs open after. */
	private int dialogsOpenedAfterLeavingAtOnce() {
		// Counts the dialogs shown beforehand, destroys the activity, waits 2500 ms so any delayed
		// check has run, and returns only the dialogs that appeared since; 0 means nothing opened
		// on the destroyed activity.
		int dialogs = ShadowDialog.getShownDialogs().size();
		controller.pause().stop().destroy();
		Host.settle(2500);
		return ShadowDialog.getShownDialogs().size() - dialogs;
	}

	@Test
	public void aLoginCheckStillPendingWhenTheUserLeavesShowsNothing() throws Exception {
		MainActivity activity = start(new Account("owner", "secret", "3"));
		activity.selectSettingTab();
		Host.idle();
		Host.tap(activity.findViewById(R.id.tab_setting_init_login_layout));
		Host.type(activity.findViewById(R.id.tab_setting_login_ixvitro_id), "owner");
		Host.type(activity.findViewById(R.id.tab_setting_login_password), "wrong");
		// The click goes straight to performClick and the helper destroys the activity right
		// after, with nothing run in between, so the wrong-password check is still outstanding.
		activity.findViewById(R.id.tab_setting_login_login_layout).performClick();
		assertEquals(0, dialogsOpenedAfterLeavingAtOnce());
	}

	@Test
	public void aConnectionCheckStillPendingWhenTheUserLeavesShowsNothing() throws Exception {
		Account account = new Account("owner", "secret", "3").reachable(false, false);
		MainActivity activity = start(account);
		Host.logIn(activity, "owner", "secret");
		activity.selectSettingTab();
		Host.settle(300);
		Host.tap(activity.findViewById(R.id.tab_setting_connection_status_layout));
		account.reachable(true, true);
		// Same order as the login case: the confirm click is followed at once by shutdown, before
		// the recheck can report.
		activity.findViewById(R.id.tab_setting_do_connection_confirm_layout).performClick();
		assertEquals(0, dialogsOpenedAfterLeavingAtOnce());
	}

	@Test
	public void theConnectionScreenStaysOneStepDeepWhenTheAppComesBack() throws Exception {
		MainActivity activity = start(new Account("owner", "secret", "3"));
		Host.logIn(activity, "owner", "secret");
		activity.selectSettingTab();
		Host.settle(300);
		// The back-stack depth on the connection screen is the baseline; it must be the same after
		// two full background-and-return cycles.
		int steps = activity.getSupportFragmentManager().getBackStackEntryCount();

		for (int i = 0; i < 2; i++) {
			controller.pause().stop().restart().start().resume();
			Host.settle(300);
		}

		assertEquals(steps, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals("接続中（ローカル）", text(activity, R.id.tab_setting_connection_status_text));
	}

	@Test
	public void withoutAPrefixLengthNoNetworkIsTheSame() {
		assertFalse(NetworkUtils.isSameNetwork("127.0.0.1", "127.0.0.1"));
		assertTrue(NetworkUtils.isSameNetwork("127.0.0.20/24", "127.0.0.7"));
	}

	@Test
	public void logOutClearsTheLoginTheSavedListAndTheFilesAndRestarts() throws Exception {
		MainActivity activity = start(new Account("owner", "secret", "3"));
		Host.logIn(activity, "owner", "secret");
		File movie = new File(activity.getFileDir(), "0000000000001.ts");
		assertTrue(movie.createNewFile());
		// commit writes synchronously, so the saved list is stored before logout runs.
		activity.getSharedPreferences("IxvitroData", MainActivity.MODE_PRIVATE).edit()
				.putString("downdata", "{\"downdata\":[]}").commit();
		activity.selectSettingTab();
		Host.settle(300);

		Host.tap(activity.findViewById(R.id.tab_setting_connection_logout_layout));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_logout), dialogMessage());
		// Accepting the dialog must clear both stored credentials, delete the file and the saved
		// list, finish the activity and start a new MainActivity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		assertEquals("", AppSettings.getIxvitroId(activity));
		assertEquals("", AppSettings.getIxvitroMd5Passwd(activity));
		assertFalse(movie.exists());
		assertFalse(activity.getSharedPreferences("IxvitroData", MainActivity.MODE_PRIVATE).contains("downdata"));
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertNotNull(restart);
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
	}
}
