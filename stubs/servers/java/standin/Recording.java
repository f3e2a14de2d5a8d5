/*
 * Stand-in servers (outside the app): one programme that the recorder holds, with its converted
 * HLS form: the segments' lengths and sizes, the AES key and the ts bytes made from them.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

public class Recording {
	final String gtvid;
	final String title;
	final String bc;
	final long start;
	final int duration;
	/** 1 converted, 2 converting, 3 waiting, 4 failed, 5 unsupported. */
	final int convState;
	/** Segment lengths in seconds and sizes in bytes. */
	final double[] segmentSeconds;
	final int[] segmentBytes;
	/** An EXT-X-VERSION:4 playlist with byte ranges, or the older one with offset/length queries. */
	final boolean byteRangePlaylist;
	String subtitles;
	int downCount;
	final byte[] key = new byte[16];
	private byte[] ts;

	/**
	 * @param gtvid the recorder's id: 4 letters, 4 hex digits of the channel, then the start in
	 *     epoch seconds (10 digits)
	 */
	public Recording(String gtvid, String title, String bc, int convState, double[] segmentSeconds,
			int[] segmentBytes, boolean byteRangePlaylist) {
		this.gtvid = gtvid;
		this.title = title;
		this.bc = bc;
		this.start = Long.parseLong(gtvid.substring(gtvid.length() - 10));
		int seconds = 0;
		for (double s : segmentSeconds) {
			seconds += s;
		}
		this.duration = seconds;
		this.convState = convState;
		this.segmentSeconds = segmentSeconds;
		this.segmentBytes = segmentBytes;
		this.byteRangePlaylist = byteRangePlaylist;
		new Random(gtvid.hashCode()).nextBytes(key);
	}

	/** The AES key the programme's playlist names. */
	public byte[] key() {
		return key.clone();
	}

	public Recording subtitles(String vtt) {
		subtitles = vtt;
		return this;
	}

	int size() {
		int size = 0;
		for (int b : segmentBytes) {
			size += b;
		}
		return convState == 1 ? size : 0;
	}

	/** The converted stream: deterministic bytes of the converted size. */
	synchronized byte[] ts() {
		if (ts == null) {
			ts = new byte[size()];
			new Random(gtvid.hashCode() * 31L).nextBytes(ts);
		}
		return ts;
	}

	String playlist() {
		StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
		if (byteRangePlaylist) {
			m3u8.append("#EXT-X-VERSION:4\n");
		}
		m3u8.append("#EXT-X-TARGETDURATION:6\n#EXT-X-KEY:METHOD=AES-128,URI=\"").append(gtvid).append(".key\"\n");
		int offset = 0;
		for (int i = 0; i < segmentSeconds.length; i++) {
			m3u8.append("#EXTINF:").append(segmentSeconds[i]).append(",\n");
			if (byteRangePlaylist) {
				m3u8.append("#EXT-X-BYTERANGE:").append(segmentBytes[i]).append('@').append(offset).append('\n')
						.append(gtvid).append(".ts\n");
			} else {
				m3u8.append(gtvid).append(".ts?offset=").append(offset).append("&length=").append(segmentBytes[i])
						.append('\n');
			}
			offset += segmentBytes[i];
		}
		return m3u8.append("#EXT-X-ENDLIST\n").toString();
	}

	/** The programme as the recorder's search lists it. */
	String searchJson() {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return "{\"gtvid\":" + Site.quote(gtvid) + ",\"startdate\":" + Site.quote(format.format(new java.util.Date(start * 1000)))
				+ ",\"duration\":" + duration + ",\"ch\":" + Integer.parseInt(gtvid.substring(4, 8), 16)
				+ ",\"title\":" + Site.quote(title) + ",\"description\":" + Site.quote(title + "の録画")
				+ ",\"genre\":\"0/0\",\"favorite\":0,\"bc\":" + Site.quote(bc) + ",\"bc_tags\":\"\",\"ts\":1,\"audio_ch\":2"
				+ ",\"oldver\":" + (byteRangePlaylist ? 1 : 0) + ",\"conv_state\":" + convState
				+ ",\"conv_size\":" + size() + ",\"down_count\":" + downCount + "}";
	}

	/** The programme as the stream session describes it (times in seconds). */
	String streamJson() {
		return "{\"gtvid\":" + Site.quote(gtvid) + ",\"title\":" + Site.quote(title) + ",\"description\":"
				+ Site.quote(title + "の録画") + ",\"duration\":" + duration + ",\"startdate\":" + start + ",\"bc\":"
				+ Site.quote(bc) + ",\"audio_ch\":2}";
	}

	static byte[] md5Bytes(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
