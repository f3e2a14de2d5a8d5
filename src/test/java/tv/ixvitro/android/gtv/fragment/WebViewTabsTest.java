/*
 * Drives MainActivity's web tabs, ad banner, account and help entries, and player settings through
 * a launched activity backed by the servers that Host.standIns starts. Most tests begin with
 * logIn, which leaves the app on the TV-site tab with a login form already posted into the shared
 * WebView. Host.posted reads that post back as the URL, a space, then the form body, and
 * Host.loadPosted replays it. Tab switches and delayed work only take effect after Host.idle or
 * Host.settle, so each check on the tab, the view or the posted body follows one of those calls.
 */
package tv.ixvitro.android.gtv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import host.Host;
import standin.StandIns;
import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.constant.TabTag;
import tv.ixvitro.android.gtv.utils.AppSettings;
import tv.ixvitro.android.gtv.utils.CryptUtils;

/** The TV site and device tabs, account and help, and the player settings, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTabsTest {
	/**
	 * A programme id that is put into both the player link and the TV-site link, so the tests can
	 * switch tabs in each direction with it.
	 */
	static final String GTVID = "1SJP00011700000000";
	private StandIns standIns;
	private MainActivity activity;

	/**
	 * The null check covers a test that fails before Host.standIns has returned.
	 */
	@After
	public void stop() {
		Host.finish();
		if (standIns != null) {
			standIns.close();
		}
	}

	/**
	 * Starts the servers for Host.owner(), launches the activity, turns the network on, then logs
	 * in as owner with the password "secret"; every test except
	 * createAccountOpensTheSignUpPageAndHelpOpensTheBrowser begins here.
	 */
	private void logIn() throws Exception {
		standIns = Host.standIns(Host.owner());
		activity = Host.launch().get();
		Host.network(true);
		Host.logIn(activity, "owner", "secret");
	}

	/**
	 * The view is looked up again on each call, so after a tab switch it returns whichever WebView
	 * holds this id at that moment.
	 */
	private WebView webView() {
		return activity.findViewById(R.id.tab_controllable_webview);
	}

	private static String posted(WebView view) {
		return Host.posted(view);
	}

	private String tab() {
		return ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag();
	}

	@Test
	public void theTvSiteTabLogsInByPostAndKeepsTheSessionFromItsCookie() throws Exception {
		logIn();
		assertEquals(TabTag.TV_SITE, tab());
		WebView view = webView();
		assertTrue(posted(view), posted(view).startsWith("http://portal.example/gtvlogin_v2 gid=owner&md5passwd="
				+ CryptUtils.md5("secret") + "&save=1&appkey="));

		assertEquals(200, Host.loadPosted(view));

		// Loading the post must leave a gtvsession cookie for the portal that equals the
		// activity's TV-site session, and that session also becomes the shared one.
		String cookie = CookieManager.getInstance().getCookie("http://portal.example/");
		assertEquals("gtvsession=" + activity.getGtvTvSiteSession(), cookie);
		assertEquals(activity.getGtvTvSiteSession(), activity.getGtvSession());
	}

	@Test
	public void theTvSiteSendsPlayerLinksToTheDeviceTabAndOtherHostsToTheBrowser() throws Exception {
		logIn();
		WebViewClient client = shadowOf(webView()).getWebViewClient();

		assertFalse(client.shouldOverrideUrlLoading(webView(), "http://portal.example/program/list"));
		assertTrue(client.shouldOverrideUrlLoading(webView(), "http://elsewhere.example/page"));
		assertEquals("http://elsewhere.example/page", shadowOf(activity).getNextStartedActivity().getDataString());

		// The player link also returns false, yet after idling the app is on the device tab, where
		// the player URL is URL-encoded into the play field of the recorder login.
		assertFalse(client.shouldOverrideUrlLoading(webView(), "http://media.example/play/" + GTVID));
		Host.idle();
		assertEquals(TabTag.G_DEVICE, tab());
		assertTrue(posted(webView()), posted(webView()).startsWith("http://" + activity.getGtvHost()
				+ "/ LoginID=owner&Passwd=" + CryptUtils.md5("secret") + "&play=http%3A%2F%2F"));
	}

	@Test
	public void theDeviceTabLogsInKeepsItsSessionAndSendsTvSiteLinksBack() throws Exception {
		logIn();
		activity.selecGDeviceTab(null);
		Host.idle();
		WebView view = webView();
		// The device tab posts only LoginID and the MD5 password to the recorder's own host.
		assertEquals("http://" + activity.getGtvHost() + "/ LoginID=owner&Passwd=" + CryptUtils.md5("secret"), posted(view));

		Host.loadPosted(view);
		// The recorder hands out a random UUID with its hyphens removed, which is 32 characters
		// long.
		assertEquals(32, activity.getGtvDeviceSession().length());
		assertEquals(activity.getGtvDeviceSession(), activity.getGtvSession());

		WebViewClient client = shadowOf(view).getWebViewClient();
		// A request for the recorder's login page must make the tab post the same login again
		// within the 1200 ms that Host.settle waits.
		client.shouldInterceptRequest(view, "http://" + activity.getGtvHost() + "/auth/login.ixvitro");
		Host.settle(1200);
		assertEquals("http://" + activity.getGtvHost() + "/ LoginID=owner&Passwd=" + CryptUtils.md5("secret"), posted(view));

		client.shouldOverrideUrlLoading(view, "http://portal.example/program/" + GTVID);
		Host.idle();
		assertEquals(TabTag.TV_SITE, tab());
	}

	@Test
	public void theWebControllerGoesBackReloadsAndGoesHome() throws Exception {
		logIn();
		WebView view = webView();
		ShadowWebView shadow = shadowOf(view);
		// The shadow reports a history, so the back button has a page to go back to.
		shadow.setCanGoBack(true);

		Host.tap(activity.findViewById(R.id.tab_controllable_webview_controller_back));
		assertEquals(1, shadow.getGoBackInvocations());
		Host.tap(activity.findViewById(R.id.tab_controllable_webview_controller_reload));
		assertEquals(1, shadow.getReloadInvocations());
		Host.tap(activity.findViewById(R.id.tab_controllable_webview_controller_home));
		assertTrue(posted(view).startsWith("http://portal.example/gtvlogin_v2 gid=owner"));
	}

	@Test
	public void theAdShowsUnlessAdRemovalIsPaid() throws Exception {
		logIn();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nend).getVisibility());
		Host.finish();
		standIns.close();

		// The second launch skips Host.logIn and instead waits up to 5000 ms for the activity to
		// report that it is logged in, with ad removal paid until a far-off date.
		standIns = Host.standIns(Host.owner().paidAdRemoval("2999/01/01 00:00:00"));
		activity = Host.launch().get();
		Host.network(true);
		Host.await(() -> activity.isGtvLogedin(), 5000);
		activity.selectTVSiteTab(null);
		Host.idle();
		assertEquals(View.GONE, activity.findViewById(R.id.nend).getVisibility());
	}

	@Test
	public void createAccountOpensTheSignUpPageAndHelpOpensTheBrowser() throws Exception {
		// No login happens here, so the settings tab still shows the first-run entries for
		// creating an account and for help.
		standIns = Host.standIns(Host.owner());
		activity = Host.launch().get();

		Host.tap(activity.findViewById(R.id.tab_setting_init_create_new_account_layout));
		WebView signUp = (WebView) activity.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof CreateNewAccountFragment).findFirst().get().getView();
		assertEquals("http://portal.example/signup", shadowOf(signUp).getLastLoadedUrl());

		// Going back closes the sign-up fragment, so the help entry can be tapped again.
		activity.onBackPressed();
		Host.idle();
		Host.tap(activity.findViewById(R.id.tab_setting_init_help_layout));
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://portal.example/help", help.getDataString());
	}

	@Test
	public void thePlayerSettingsAreStoredAndAskBeforeTurningFlashOff() throws Exception {
		logIn();
		// Settings are stored as the strings "true" and "false", and flash starts on so that
		// switching the player prompts for confirmation.
		AppSettings.setFlashVideo(activity, "true");
		activity.selectSettingTab();
		Host.settle(300);

		Host.tap(activity.findViewById(R.id.tab_setting_streaming_video));
		Host.tap(activity.findViewById(R.id.tab_setting_connection_video_worning_switch));
		assertEquals("false", AppSettings.getVideoWorning(activity));
		Host.tap(activity.findViewById(R.id.tab_setting_connection_video_switch));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.setting_video_switch_change_message),
				shadowOf(ask).getMessage().toString());
		// Only accepting the dialog sets the external player and turns flash off.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("external", AppSettings.getVideoPlayer(activity));
		assertEquals("false", AppSettings.getFlashVideo(activity));

		activity.onBackPressed();
		Host.idle();
		Host.tap(activity.findViewById(R.id.tab_setting_download_video));
		// The download screen reuses the same switch id but stores its choice separately, and no
		// dialog is answered before that value is checked.
		Host.tap(activity.findViewById(R.id.tab_setting_connection_video_switch));
		assertEquals("external", AppSettings.getDownVideoPlayer(activity));
	}
}
