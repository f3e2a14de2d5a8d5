/*
 * Serves a player's HLS requests from files directly under root, and answers any name ending in
 * .key with the key bytes. A byte range comes from the Range header when oldver is set, or else
 * from the offset and length query. Only the header form answers 206 with Content-Range; the query
 * form answers 200 with the slice alone.
 */
package tv.ixvitro.android.gtv.httpserver;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * ダウンロード済み番組をプレイヤーへ渡すローカル Web サーバ.
 *
 * root の m3u8, ts, vtt を返し、プレイリストの鍵 (.key) の要求には渡された鍵を返す。ts の範囲は、
 * EXT-X-BYTERANGE のプレイリスト (oldver) では Range ヘッダで、それ以外では offset と length の
 * クエリで指定される。
 */
public class SimpleWebServer extends NanoHTTPD {
	private final File root;
	private final byte[] key;
	private final boolean oldver;
	private final boolean quiet;

	public SimpleWebServer(String host, int port, File root, byte[] key, boolean oldver, boolean quiet) {
		super(host, port);
		this.root = root;
		this.key = key;
		this.oldver = oldver;
		this.quiet = quiet;
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		Map<String, String> headers = session.getHeaders();
		if (!quiet) {
			Log.i("HTTPD", session.getMethod() + " '" + uri + "' range:" + headers.get("range")
					+ " query:" + session.getQueryParameterString());
		}
		// Directories in the path are dropped, so /any/dir/x.ts and /x.ts both map to root/x.ts.
		String name = new File(uri).getName();
		if (name.endsWith(".key")) {
			return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
					new ByteArrayInputStream(key), key.length);
		}
		File file = new File(root, name);
		if (!file.isFile()) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
		}
		String mime = name.endsWith(".m3u8") ? "application/x-mpegURL"
				: name.endsWith(".vtt") ? "text/vtt" : "video/MP2T";
		long total = file.length();
		long start = 0;
		long length = total;
		boolean partial = false;
		try {
			String range = headers.get("range");
			// Example: "bytes=240000-389999" on a 1,000,000-byte file gives start 240000, end
			// 389999, length 150000 and Content-Range bytes 240000-389999/1000000. The -1 limit
			// keeps the empty end of "bytes=100-", which then runs to total-1.
			if (oldver && range != null && range.startsWith("bytes=")) {
				String[] pos = range.substring(6).split("-", -1);
				start = Long.parseLong(pos[0]);
				long end = pos[1].length() > 0 ? Math.min(Long.parseLong(pos[1]), total - 1) : total - 1;
				length = end - start + 1;
				partial = true;
			} else if (!oldver && session.getParms().containsKey("offset")) {
				start = Long.parseLong(session.getParms().get("offset"));
				// Length is capped at the bytes left after start. A missing length parameter
				// reaches parseLong as null and ends in the 400 below.
				length = Math.min(Long.parseLong(session.getParms().get("length")), total - start);
			}
			// A Range end before its start makes length negative. The start >= total test also
			// rejects every range on an empty file, since total is then 0.
			if (start < 0 || start >= total || length < 0) {
				Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE,
						NanoHTTPD.MIME_PLAINTEXT, "");
				response.addHeader("Content-Range", "bytes */" + total);
				return response;
			}
			InputStream in = new FileInputStream(file);
			long skipped = 0;
			// skip may move fewer bytes than asked, so it is repeated until start is reached.
			while (skipped < start) {
				skipped += in.skip(start - skipped);
			}
			Response response = newFixedLengthResponse(
					partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mime, in, length);
			response.addHeader("Accept-Ranges", "bytes");
			if (partial) {
				response.addHeader("Content-Range", "bytes " + start + "-" + (start + length - 1) + "/" + total);
			}
			return response;
		} catch (NumberFormatException e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, "Bad Range");
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.toString());
		}
	}
}
