/*
 * Stand-in servers (outside the app): the web sign-in API. It checks the API user, the developer
 * id and the MD5 password against its accounts and answers the recorder's addresses, encrypted
 * with the key the app derives from its strings (AES-CBC, zero IV, URL-safe Base64).
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SignIn {
	static final String API_USER = "YOUR_API_USER:YOUR_API_PASSWORD";

	private final byte[] addressKey;
	private final String developerId;
	final Map<String, Recorder> recorders = new LinkedHashMap<>();

	SignIn(byte[] addressKey, String developerId) {
		this.addressKey = addressKey;
		this.developerId = developerId;
	}

	void handle(Site.Exchange exchange, String path, Map<String, String> form) throws IOException {
		if (!path.equals("/api/getgtvaddress")) {
			Site.send(exchange, 404, "text/plain", "not found");
			return;
		}
		String auth = exchange.header("Authorization");
		if (auth == null || !auth.equals("Basic "
				+ Base64.getEncoder().encodeToString(API_USER.getBytes(StandardCharsets.UTF_8)))) {
			Site.send(exchange, 401, "text/plain", "unauthorized");
			return;
		}
		if (!developerId.equals(form.get("dev_id"))) {
			Site.json(exchange, "{\"status\":101}");
			return;
		}
		Recorder recorder = recorders.get(form.get("user"));
		if (recorder == null) {
			Site.json(exchange, "{\"status\":211}");
		} else if (!Site.md5(recorder.account.password).equals(form.get("md5passwd"))) {
			Site.json(exchange, "{\"status\":212}");
		} else {
			Site.json(exchange, "{\"status\":0,\"crypted\":" + Site.quote(encrypt(addresses(recorder))) + "}");
		}
	}

	private String addresses(Recorder recorder) throws IOException {
		Account a = recorder.account;
		int local = a.localReachable ? recorder.port() : Site.closedPort();
		int global = a.globalReachable ? recorder.port() : Site.closedPort();
		String p2p = a.p2p
				? "{\"enable\":\"true\",\"did\":" + Site.quote(a.p2pDid) + ",\"initstring\":"
						+ Site.quote("127.0.0.1:" + recorder.port()) + ",\"aeskey\":" + Site.quote(a.p2pAeskey) + "}"
				: "{\"enable\":\"false\"}";
		return "{\"ipaddr\":\"127.0.0.1\",\"pipaddr\":\"127.0.0.1:" + local + "\",\"gipaddr\":\"127.0.0.1\",\"port\":"
				+ global + ",\"port2\":" + global + ",\"gtvver\":" + Site.quote(a.gtvver) + ",\"service\":{"
				+ "\"downlimit\":{\"data\":" + a.downlimit + ",\"expire\":" + Site.quote(a.downlimitExpire) + "},"
				+ "\"deladview\":{\"data\":" + a.deladview + ",\"expire\":" + Site.quote(a.deladviewExpire) + "},"
				+ "\"p2p_data\":" + p2p + "}}";
	}

	private String encrypt(String json) {
		byte[] plain = json.getBytes(StandardCharsets.UTF_8);
		byte[] padded = new byte[(plain.length + 15) / 16 * 16];
		java.util.Arrays.fill(padded, (byte) ' ');
		System.arraycopy(plain, 0, padded, 0, plain.length);
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(addressKey, "AES"), new IvParameterSpec(new byte[16]));
			return Base64.getEncoder().encodeToString(cipher.doFinal(padded)).replace('+', '-').replace('/', '_');
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
