/*
 * Stores one downloaded programme with two recorded error ranges in the app's preferences, then
 * opens LocalVideoActivity on an empty directory through Host.open. It checks isSafePosition's
 * answers and the toast that it shows.
 */
package tv.ixvitro.android.gtv.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.After;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** How the local player skips the bad segments that the playlist check recorded. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoActivityTest {

	@After
	public void close() {
		Host.finish();
	}

	@Test
	public void aPositionInABadSegmentMovesPastItAndPastTheNextOneItLandsIn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		JSONObject programme = new JSONObject().put("gtvid", "1SJP00011700000000")
				.put("startdate", "2023-11-15 07:00:00").put("duration", 60).put("ch", 1).put("title", "ニュース")
				.put("description", "").put("genre", "").put("favorite", 0).put("bc", "ＮＨＫ総合").put("bc_tags", "")
				.put("ts", 1).put("conv_state", 1).put("conv_size", 10).put("down_count", 1)
				.put("dvrerrors", new JSONArray("[{\"from\":5,\"to\":10},{\"from\":15,\"to\":21}]"));
		// commit writes synchronously, so the player finds the entry when it starts.
		app.getSharedPreferences("IxvitroData", Context.MODE_PRIVATE).edit()
				.putString("downdata", new JSONObject().put("downdata", new JSONArray().put(programme)).toString()).commit();
		Intent intent = new Intent().putExtra("filedir", Files.createTempDirectory("movie").toString()).putExtra("position", 0);

		LocalVideoActivity player = Host.open(LocalVideoActivity.class, intent);

		// Read as seconds, the ranges are 5-10 and 15-21; positions outside both, 1 s and 12 s,
		// give -1.
		assertEquals(-1, player.isSafePosition(1000));
		assertEquals(-1, player.isSafePosition(12000));
		// 6 s lies in the first range. The expected 29000 lies past the second range's end too,
		// and the skip is announced by a toast.
		assertEquals(29000, player.isSafePosition(6000));
		assertEquals(app.getString(tv.ixvitro.android.gtv.R.string.player_dvr_error_skip), ShadowToast.getTextOfLatestToast());
	}
}
