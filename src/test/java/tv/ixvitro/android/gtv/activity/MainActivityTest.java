/*
 * Launches MainActivity through Host and checks what the app shows first. The first test reads the
 * open tab and the texts under the content view. The second test lowers the reported SDK level to
 * 18 so the OS warning dialog opens at launch, then checks that its never-show box and OK button
 * close it and store the choice.
 */
package tv.ixvitro.android.gtv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Build;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.constant.TabTag;
import tv.ixvitro.android.gtv.utils.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Runs after every test, so no activity stays open into the next test.
	 */
	@After
	public void close() {
		Host.finish();
	}

	@Test
	public void startsOnTheFirstSettingScreenWithoutLogin() {
		// Only the launch happens here, with no log-in step, so the expected tab and texts are the
		// state of a user who is not logged in.
		MainActivity activity = Host.launch().get();

		assertEquals(TabTag.SETTING, ((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		// The texts are gathered from the content view only; the message of each assertion prints
		// the whole list, so a failure shows what was actually on screen.
		List<String> texts = Host.texts(activity.findViewById(R.id.app_content));
		assertTrue(texts.toString(), texts.contains("アカウントを作成する"));
		assertTrue(texts.toString(), texts.contains("ログインする"));
		assertTrue(texts.toString(), texts.contains("ヘルプ"));
		assertTrue(texts.toString(), texts.contains("2.3.0"));
	}

	@Test
	public void onApi18TheOldOsWarningOpensFirstAndCanBeTurnedOff() {
		// SDK_INT is static, so it must be set before launch, because the activity decides on the
		// warning while it starts.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		try {
			MainActivity activity = Host.launch().get();
			Dialog warning = ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.osworning_title), shadowOf(warning).getTitle());
			// The never-show box is tapped before OK, so the dialog is closed with the box checked
			// and the setting then reads "false".
			Host.tap(warning.findViewById(R.id.playworning_nevershow));
			Host.tap(warning.findViewById(R.id.playworning_ok_btn));
			assertFalse(warning.isShowing());
			assertEquals("false", AppSettings.getOsWorning(activity));
		} finally {
			// The finally block puts SDK_INT back to 35 even when an assertion fails, so later
			// tests in the same run do not see level 18.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}
}
