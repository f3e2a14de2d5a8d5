/*
 * Opens StreamingVideoActivity with an unreachable media path and an empty subtitle URL, then
 * hands setSubtitleData a temporary WebVTT file. The test checks the two maps that are filled: one
 * from start second to the cue's first line, one from start second to end second.
 */
package tv.ixvitro.android.gtv.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.After;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/** How the players read WebVTT subtitles. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleDataTest {

	@After
	public void close() {
		Host.finish();
	}

	@Test
	public void cuesAreKeptBySecondWithTheirFirstLineAndTheirEnd() throws Exception {
		// Port 1 on the loopback address and an empty subtitle URL keep the player from loading
		// real content while the test reads the file itself.
		Intent intent = new Intent().putExtra("mediaPath", "http://127.0.0.1:1/x.m3u8").putExtra("json", "{}")
				.putExtra("subtitleurl", "");
		StreamingVideoActivity player = Host.open(StreamingVideoActivity.class, intent);
		File vtt = File.createTempFile("subtitle", ".vtt");
		// There are three cues: one starting at 0.5 s, one at 1:05.8 with two lines, and one at 9
		// s written without hours.
		Files.writeString(vtt.toPath(), "WEBVTT\n\n00:00:00.500 --> 00:00:01.000\n最初\n\n"
				+ "00:01:05.800 --> 00:01:07.200\n一行目\n二行目\n\n00:09.000 --> 00:10.000\n時なし\n");

		player.setSubtitleData(vtt);

		// Only the cue at 00:01:05.800 is in the map, with key "65" and its first line. The 0.5 s
		// cue and the cue without hours are not kept.
		assertEquals(Map.of("65", "一行目"), player.subtitledata);
		// Its end time, 00:01:07.200, is stored as "67": the seconds are cut, not rounded.
		assertEquals(Map.of("65", "67"), player.subtitledeldata);
	}
}
