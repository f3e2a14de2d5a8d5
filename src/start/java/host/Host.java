/*
 * The host's part of a run under Robolectric, shared by the start and the tests: the launch as a
 * user's tap on the icon makes it, the connectivity broadcast the system sends, a player's surface
 * and the result it hands back, and what the screen shows (its texts and a PNG of it).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Account;
import standin.Recording;
import standin.StandIns;
import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.constant.TabTag;
import tv.ixvitro.android.gtv.utils.CryptUtils;
import tv.ixvitro.android.gtv.utils.IxvitroAuth;

public class Host {

	private static ActivityController<MainActivity> launched;

	/** Starts MainActivity as the launcher does, then lets the main thread run. */
	public static ActivityController<MainActivity> launch() {
		HostContextImpl.reset();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		launched = controller;
		return controller;
	}

	private static final List<ActivityController<?>> others = new ArrayList<>();

	/**
	 * Starts another activity (a player) with the intent the app started it with. A player's
	 * TextureView gets its surface, as the system gives it once the view is laid out.
	 */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		others.add(controller);
		idle();
		View video = controller.get().findViewById(R.id.textureView1);
		if (video instanceof TextureView) {
			((TextureView) video).getSurfaceTextureListener()
					.onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
			idle();
		}
		return controller.get();
	}

	/** Lets a player play for millis of the main thread's clock, which runs ahead of the real one. */
	public static void play(long millis) {
		for (long played = 0; played < millis; played += 100) {
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
			idle();
		}
	}

	/** Presses back in a player and hands its result to the activity that started it, as the system does. */
	public static Intent back(Activity player, Activity caller, Intent started) {
		player.onBackPressed();
		Intent result = shadowOf(player).getResultIntent();
		shadowOf(caller).receiveResult(started, shadowOf(player).getResultCode(), result);
		idle();
		return result;
	}

	/** Closes the launched activity as the user leaving it would (pause, stop, destroy). */
	public static void finish() {
		for (ActivityController<?> other : others) {
			other.pause().stop().destroy();
		}
		others.clear();
		if (launched != null && !launched.get().isDestroyed()) {
			launched.pause().stop().destroy();
			idle();
		}
		launched = null;
	}

	/** The owner's account and recorder, with its programmes. */
	public static Account owner() {
		return new Account("owner", "secret", "3").recordings(
				new Recording("1SJP00011700000000", "ニュース7", "ＮＨＫ総合", 1, new double[] {5, 5, 5, 6},
						new int[] {240000, 150000, 240000, 260000}, true)
						.subtitles("WEBVTT\n\n00:00:16.000 --> 00:00:18.000\nこんばんは\n"),
				new Recording("1SJP00021700003600", "連続ドラマ", "ＢＳ１", 1, new double[] {5, 5},
						new int[] {240000, 240000}, false),
				new Recording("1SJP00031700007200", "映画", "ＢＳ１", 2, new double[] {5}, new int[] {1}, true),
				new Recording("1SJP00041700010800", "スポーツ", "ＢＳ１", 3, new double[] {5}, new int[] {1}, true),
				new Recording("1SJP00051700014400", "音楽", "ＢＳ１", 5, new double[] {5}, new int[] {1}, true));
	}

	/** Starts the stand-in servers for these accounts, with the app's own key, developer id and API key. */
	public static StandIns standIns(Account... accounts) throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		return new StandIns(CryptUtils.getGtvAddressKey(app), app.getString(R.string.developer_id),
				app.getString(R.string.tv_site_apikey), accounts);
	}

	/** Taps a view, as a user would, and lets the main thread run. */
	public static void tap(View view) {
		view.performClick();
		idle();
	}

	/** Taps into a text field and types the text. */
	public static void type(TextView field, String text) {
		field.requestFocus();
		// Robolectric's activity keeps its own record of the focused view.
		shadowOf((Activity) field.getContext()).setCurrentFocus(field);
		field.setText(text);
		idle();
	}

	/** Settings, then "log in": types the ID and password and taps log-in; waits for the replies. */
	public static void logIn(MainActivity activity, String id, String password) {
		activity.selectSettingTab();
		idle();
		tap(activity.findViewById(R.id.tab_setting_init_login_layout));
		type(activity.findViewById(R.id.tab_setting_login_ixvitro_id), id);
		type(activity.findViewById(R.id.tab_setting_login_password), password);
		tap(activity.findViewById(R.id.tab_setting_login_login_layout));
		await(() -> activity.getLoginStatus() == IxvitroAuth.garaLoginStatus.LOGIN_FAIL
				|| activity.getLoginStatus() == IxvitroAuth.garaLoginStatus.NOT_LOGIN || activity.isGtvLogedin(), 5000);
		settle(1200);
	}

	/** The WebView's last POST: its URL and body, with a space between. */
	public static String posted(android.webkit.WebView view) {
		HostWebView web = org.robolectric.shadow.api.Shadow.extract(view);
		return web.postedUrl + " " + new String(web.postedData, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Does the page's part of the WebView's last POST: sends it (through the JVM's proxy settings),
	 * keeps the cookies the server sets in the CookieManager, and tells the app's WebViewClient
	 * that the page started and finished. Returns the page's HTTP status.
	 */
	public static int loadPosted(android.webkit.WebView view) throws IOException {
		HostWebView web = org.robolectric.shadow.api.Shadow.extract(view);
		java.net.HttpURLConnection http =
				(java.net.HttpURLConnection) new java.net.URL(web.postedUrl).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		http.getOutputStream().write(web.postedData);
		int status = http.getResponseCode();
		java.util.List<String> cookies = http.getHeaderFields().get("Set-Cookie");
		if (cookies != null) {
			for (String cookie : cookies) {
				android.webkit.CookieManager.getInstance().setCookie(web.postedUrl, cookie);
			}
		}
		http.disconnect();
		web.getWebViewClient().onPageStarted(view, web.postedUrl, null);
		web.getWebViewClient().onPageFinished(view, web.postedUrl);
		idle();
		return status;
	}

	/** Each row of the list on the screen (converted or saved tab): its title and its state text. */
	public static List<String> rows(MainActivity main) {
		List<String> rows = new ArrayList<>();
		android.widget.ListView list = list(main);
		android.widget.ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView title = row.findViewById(R.id.title_textView);
			TextView state = row.findViewById(R.id.dlcount_textView);
			if (title != null) {
				rows.add(title.getText() + ":" + (state != null ? state.getText() : ""));
			}
		}
		return rows;
	}

	private static android.widget.ListView list(MainActivity main) {
		View view = main.findViewById(R.id.listView1);
		return view instanceof com.handmark.pulltorefresh.library.PullToRefreshListView
				? ((com.handmark.pulltorefresh.library.PullToRefreshListView) view).getRefreshableView()
				: (android.widget.ListView) view;
	}

	/** Taps the row of this programme (a pull-to-refresh list's first item is its header). */
	public static android.app.Dialog tapRow(MainActivity main, String title) {
		List<String> rows = rows(main);
		android.widget.ListView list = list(main);
		int header = list.getHeaderViewsCount();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(title + ":")) {
				list.performItemClick(null, i + header, i + header);
				idle();
				return org.robolectric.shadows.ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError(title + " not in " + rows);
	}

	/** Opens the converted tab and downloads this programme to the saved list, as a user would. */
	public static void download(MainActivity main, String title) {
		((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(TabTag.PROGRAM_CONV);
		await(() -> rows(main).size() > 0, 5000);
		tap(tapRow(main, title).findViewById(R.id.dialog_download_bt));
		String done = title + ":" + main.getString(R.string.download_finish);
		String failed = title + ":" + main.getString(R.string.download_fail);
		await(() -> rows(main).contains(done) || rows(main).contains(failed), 15000);
	}

	/** Sets the network as the system would (Wi-Fi, or none) and sends its broadcast. */
	public static void network(boolean wifi) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = wifi
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null;
		shadowOf(cm).setActiveNetworkInfo(ni);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/**
	 * Runs what is due on the main thread. Bounded, since a running animation (a progress spinner)
	 * keeps posting frames.
	 */
	public static void idle() {
		ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
		for (int i = 0; i < 5000; i++) {
			long next = looper.getNextScheduledTaskTime().toMillis();
			if (next == 0 || next > android.os.SystemClock.uptimeMillis()) {
				return;
			}
			looper.runOneTask();
		}
	}

	/**
	 * Lets the main thread and the background work (network, services) run for waitMillis, the
	 * main thread's clock moving with the real one.
	 */
	public static void settle(long waitMillis) {
		long end = System.currentTimeMillis() + waitMillis;
		while (System.currentTimeMillis() < end) {
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(50));
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		idle();
	}

	/** Lets the app run, as settle does, until the condition holds or timeoutMillis pass. */
	public static boolean await(java.util.function.BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			settle(50);
		}
		settle(100);
		return true;
	}

	/** The texts that the screen shows, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
