/*
 * The host's part of playing under Robolectric: a real MediaPlayer reads the stream at the URL
 * the app hands it; Robolectric's plays only media it was told of. This shadow reads the HLS
 * playlist at that URL (from the recorder or the app's own web server) and tells Robolectric the
 * media's length, the sum of its #EXTINF; a playlist that can't be read fails as the stream would.
 */
package host;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void setDataSource(Context context, Uri uri) throws IOException {
		DataSource source = DataSource.toDataSource(context, uri);
		try {
			addMediaInfo(source, new MediaInfo(length(uri.toString()), 0));
		} catch (IOException e) {
			addException(source, e);
		}
		super.setDataSource(context, uri);
	}

	/** The playlist's length in milliseconds. */
	static int length(String playlist) throws IOException {
		double seconds = 0;
		try (InputStream in = new URL(playlist).openStream()) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (line.startsWith("#EXTINF:")) {
					seconds += Double.parseDouble(line.substring(8, line.indexOf(',')));
				}
			}
		}
		return (int) Math.round(seconds * 1000);
	}
}
