package tv.ixvitro.android.gtv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void close() {
		Host.finish();
	}

	@Test
	public void startsOnTheFirstSettingScreenWithoutLogin() {
		MainActivity activity = Host.launch().get();

		assertEquals("tab_tag_setting", ((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		List<String> texts = Host.texts(activity.findViewById(tv.ixvitro.android.gtv.R.id.app_content));
		assertTrue(texts.toString(), texts.contains("アカウントを作成する"));
		assertTrue(texts.toString(), texts.contains("ログインする"));
		assertTrue(texts.toString(), texts.contains("ヘルプ"));
		assertTrue(texts.toString(), texts.contains("2.3.0"));
	}
}
