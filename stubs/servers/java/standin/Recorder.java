/*
 * Stand-in servers (outside the app): the owner's TV recorder, its HTTP API (gapi) and web pages,
 * on one loopback port. Every API call is checked as the recorder would: the developer id, the
 * owner's ID and MD5 password at login, and the session it handed out afterwards.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Recorder extends Site {
	final Account account;
	private final String developerId;
	/** The sessions handed out by a login, as the recorder keeps them. */
	final Set<String> sessions = ConcurrentHashMap.newKeySet();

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
	void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/check.ixvitro")) {
			if ("global".equals(exchange.getRequestURI().getQuery())) {
				// the global address goes round through the internet: slower than the local one
				sleep(300);
			}
			send(exchange, 200, "text/plain", "OK");
		} else if (path.equals("/gapi/v3/auth") && "3".equals(account.gtvver)) {
			json(exchange, login(form, true));
		} else if (path.equals("/gapi/v2/auth") && "2".equals(account.gtvver)) {
			json(exchange, login(form, false));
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
