/*
 * Stand-in servers (outside the app): the owner's TV recorder, its HTTP API (gapi) and web pages,
 * on one loopback port. Every API call is checked as the recorder would: the developer id, the
 * owner's ID and MD5 password at login, and the session it handed out afterwards.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Recorder extends Site {
	final Account account;
	private final String developerId;
	/** The sessions handed out by a login, as the recorder keeps them. */
	final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** The programmes whose download was requested. */
	private final Set<String> downloads = ConcurrentHashMap.newKeySet();

	Recorder(Account account, String developerId) throws IOException {
		this.account = account;
		this.developerId = developerId;
		listen(0);
	}

	String version() {
		return "3".equals(account.gtvver) ? "GTV3.150101" : "GTV2.130710";
	}

	String newSession() {
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.add(session);
		return session;
	}

	@Override
	void handle(Exchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/check.ixvitro")) {
			if ("global".equals(exchange.query)) {
				// the global address goes round through the internet: slower than the local one
				sleep(300);
			}
			send(exchange, 200, "text/plain", "OK");
		} else if (path.equals("/gapi/v3/auth") && "3".equals(account.gtvver)) {
			json(exchange, login(form, true));
		} else if (path.equals("/gapi/v2/auth") && "2".equals(account.gtvver)) {
			json(exchange, login(form, false));
		} else if (path.equals("/") && exchange.method.equals("POST")) {
			webLogin(exchange, form);
		} else if (path.startsWith("/gapi/v3/") || path.endsWith(".m3u8") || path.equals("/viewer/androidapp.ixvitro")) {
			if (!sessions.contains(String.valueOf(form.get("gtvsession")))) {
				json(exchange, "{\"status\":0}");
			} else if (!(path.endsWith(".m3u8") || path.startsWith("/viewer/") ? md5(developerId) : developerId)
					.equals(form.get("dev_id"))) {
				json(exchange, "{\"status\":100}");
			} else {
				api(exchange, path, form, find(form.get("gtvid"), path));
			}
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Recording find(String gtvid, String path) {
		if (gtvid == null && path.endsWith(".m3u8")) {
			gtvid = path.substring(1, path.length() - 5);
		}
		for (Recording r : account.recordings) {
			if (r.gtvid.equals(gtvid)) {
				return r;
			}
		}
		return null;
	}

	/** The API calls that need a session: the recordings, their conversion, download and play. */
	private void api(Exchange exchange, String path, Map<String, String> form, Recording r) throws IOException {
		if (path.equals("/gapi/v3/search")) {
			StringBuilder list = new StringBuilder();
			int hit = 0;
			for (Recording each : account.recordings) {
				if (hit < Integer.parseInt(form.getOrDefault("n", "100"))) {
					list.append(hit++ == 0 ? "" : ",").append(each.searchJson());
				}
			}
			json(exchange, "{\"status\":1,\"hit\":" + hit + ",\"version\":\"" + version() + "\",\"program\":[" + list + "]}");
		} else if (r == null) {
			if (form.containsKey("ext") || !path.startsWith("/gapi/v3/") || path.endsWith("/subtitle")) {
				send(exchange, 404, "text/plain", "no such programme");
			} else {
				json(exchange, "{\"status\":0}");
			}
		} else if (path.equals("/gapi/v3/convert")) {
			if ("download".equals(form.get("type")) && "delete".equals(form.get("action"))) {
				account.recordings.remove(r);
				json(exchange, "{\"status\":1}");
			} else {
				json(exchange, "{\"status\":100}");
			}
		} else if (path.equals("/gapi/v3/download") && form.containsKey("request")) {
			json(exchange, downloadRequest(r, form.get("request")));
		} else if (path.equals("/gapi/v3/download")) {
			download(exchange, r, form.get("ext"));
		} else if (path.equals("/gapi/v3/subtitle")) {
			if (r.subtitles == null) {
				send(exchange, 404, "text/plain", "no subtitles");
			} else {
				send(exchange, 200, "text/vtt; charset=UTF-8", r.subtitles);
			}
		} else if (path.equals("/gapi/v3/stream")) {
			json(exchange, "{\"status\":1,\"gtvsess\":\"" + form.get("gtvsession") + "\",\"program\":" + r.streamJson() + "}");
		} else if (path.endsWith(".m3u8")) {
			send(exchange, 200, "application/x-mpegURL", r.playlist());
		} else if (path.equals("/viewer/androidapp.ixvitro")) {
			send(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>" + r.title
					+ "</h1><script>function stopMovie(){appvideo.getCurrentTime(0);}</script></body></html>");
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	/** Checks the encrypted request ("GARA,id,unixtime,"), then allows the programme's files. */
	private String downloadRequest(Recording r, String request) {
		try {
			byte[] crypted = new byte[request.length() / 2];
			for (int i = 0; i < crypted.length; i++) {
				crypted[i] = (byte) Integer.parseInt(request.substring(2 * i, 2 * i + 2), 16);
			}
			String plain = new String(aes(Cipher.DECRYPT_MODE, userKey(r), crypted), StandardCharsets.US_ASCII);
			String[] parts = plain.split(",");
			long age = Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(parts[2]));
			if (parts[0].equals("GARA") && parts[1].equals(account.id) && age < 600 && r.convState == 1) {
				r.downCount++;
				downloads.add(r.gtvid);
				return "{\"status\":1,\"gtvid\":\"" + r.gtvid + "\"}";
			}
		} catch (RuntimeException e) {
			// not a request this recorder made
		}
		return "{\"status\":0}";
	}

	/** Serves a requested programme's file; the ts honours a byte Range, unless the account says not. */
	private void download(Exchange exchange, Recording r, String ext) throws IOException {
		if (!downloads.contains(r.gtvid)) {
			send(exchange, 403, "text/plain", "not requested");
		} else if ("gara".equals(ext)) {
			send(exchange, 200, "application/octet-stream", aes(Cipher.ENCRYPT_MODE, userKey(r), r.key));
		} else if ("m3u8".equals(ext)) {
			exchange.chunked = true;
			send(exchange, 200, "application/x-mpegURL", r.playlist());
		} else if ("ts".equals(ext)) {
			byte[] ts = r.ts();
			String range = account.honoursRange ? exchange.header("Range") : null;
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (from > 0) {
				exchange.addHeader("Content-Range", "bytes " + from + "-" + (ts.length - 1) + "/" + ts.length);
			}
			exchange.reply(from > 0 ? 206 : 200, "video/MP2T", ts, from);
		} else {
			send(exchange, 404, "text/plain", "no such file");
		}
	}

	/** The key the app derives for this user and programme: MD5(gtvid[4..8] + ID + "_gara"). */
	private byte[] userKey(Recording r) {
		return Recording.md5Bytes(r.gtvid.substring(4, 8) + account.id + "_gara");
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The web pages' login: sets the IxvitroAuthKey cookie to a new session. */
	private void webLogin(Exchange exchange, Map<String, String> form) throws IOException {
		if (account.id.equals(form.get("LoginID")) && md5(account.recorderPassword).equals(form.get("Passwd"))) {
			exchange.addHeader("Set-Cookie", "IxvitroAuthKey=" + newSession() + "; path=/");
			send(exchange, 200, "text/html; charset=UTF-8", "<html><body>" + account.id + "</body></html>");
		} else {
			send(exchange, 200, "text/html; charset=UTF-8", "<html><body><form action=\"/\"></form></body></html>");
		}
	}

	/** The reply to type=login: login 1 with a new session, or 100/200 for a wrong ID/password. */
	private String login(Map<String, String> form, boolean v3) {
		if (!developerId.equals(form.get("dev_id")) || !"login".equals(form.get("type"))) {
			return v3 ? "{\"status\":100,\"login\":0}" : "{\"status\":\"100\",\"login\":\"0\"}";
		}
		String login = !account.id.equals(form.get("loginid")) ? "100"
				: !md5(account.recorderPassword).equals(form.get("md5pswd")) ? "200" : "1";
		if (!login.equals("1")) {
			return v3 ? "{\"status\":1,\"login\":" + login + "}" : "{\"status\":\"1\",\"login\":\"" + login + "\"}";
		}
		String session = newSession();
		return v3 ? "{\"status\":1,\"login\":1,\"gtvsession\":\"" + session + "\",\"version\":\"" + version() + "\"}"
				: "{\"status\":\"1\",\"login\":\"1\",\"gtvsession\":\"" + session + "\",\"version\":\"" + version() + "\"}";
	}
}
