/*
 * Stand-in servers (outside the app), started together on this machine's loopback: the web
 * sign-in API (api.example), the TV site (portal.example) and one recorder for each account. The
 * two host names are served on one port, which the JVM's http.proxyHost/http.proxyPort point at.
 */
package standin;

import java.io.IOException;
import java.util.Map;

public class StandIns extends Site {
	private final SignIn signIn;
	private final TvSite tvSite;

	/**
	 * @param addressKey the key the app derives for the sign-in reply (CryptUtils.getGtvAddressKey)
	 * @param developerId the app's developer id
	 * @param apiKey the app's TV site API key
	 */
	public StandIns(byte[] addressKey, String developerId, String apiKey, Account... accounts) throws IOException {
		signIn = new SignIn(addressKey, developerId);
		for (Account account : accounts) {
			signIn.recorders.put(account.id, new Recorder(account, developerId));
		}
		tvSite = new TvSite(signIn, apiKey);
		listen(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	@Override
	void handle(Exchange exchange, String path, Map<String, String> form) throws IOException {
		String host = exchange.header("Host");
		host = host == null ? "" : host.split(":")[0];
		if (host.equals("api.example")) {
			signIn.handle(exchange, path, form);
		} else if (host.equals("portal.example")) {
			tvSite.handle(exchange, path, form);
		} else {
			send(exchange, 502, "text/plain", "unknown host " + host);
		}
	}

	/** The recorders restarted: the sessions they handed out are no longer valid. */
	public void restartRecorders() {
		for (Recorder recorder : signIn.recorders.values()) {
			recorder.sessions.clear();
		}
	}

	/** Stops every server. */
	public void close() {
		stop();
		for (Recorder recorder : signIn.recorders.values()) {
			recorder.stop();
		}
	}
}
