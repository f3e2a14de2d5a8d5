/*
 * Stand-in servers (outside the app): the TV-listing site. It logs its users in with their ID and
 * MD5 password and the app's API key and keeps their recorder session in the gtvsession cookie.
 * The app saves no position through it, so a signed-in user's load_position answers 0.
 */
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TvSite {
	private final SignIn signIn;
	private final String apiKey;
	/** The signed-in users by their session. */
	private final Map<String, Recorder> users = new ConcurrentHashMap<>();

	TvSite(SignIn signIn, String apiKey) {
		this.signIn = signIn;
		this.apiKey = apiKey;
	}

	void handle(Site.Exchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/gtvlogin_v2") || path.equals("/api/gtvlogin_v2")) {
			Recorder recorder = signIn.recorders.get(form.get("gid"));
			if (recorder == null || !apiKey.equals(form.get("appkey"))
					|| !Site.md5(recorder.account.password).equals(form.get("md5passwd"))) {
				Site.send(exchange, 403, "text/html; charset=UTF-8", "<html><body>login failed</body></html>");
				return;
			}
			String session = recorder.newSession();
			users.put(session, recorder);
			exchange.addHeader("Set-Cookie", "gtvsession=" + session + "; path=/");
			Site.send(exchange, 200, "text/html; charset=UTF-8", "<html><body>" + recorder.account.id + "</body></html>");
		} else if (path.equals("/api/resume")) {
			String session = Site.cookie(exchange, "gtvsession");
			if (session == null || !users.containsKey(session)) {
				Site.json(exchange, "{\"state\":0,\"error\":{\"code\":401,\"msg\":\"not logged in\"}}");
			} else if (!"load_position".equals(form.get("type")) || form.get("gtvid") == null) {
				Site.json(exchange, "{\"state\":0,\"error\":{\"code\":400,\"msg\":\"bad request\"}}");
			} else {
				Site.json(exchange, "{\"state\":1,\"position\":0}");
			}
		} else {
			Site.send(exchange, 200, "text/html; charset=UTF-8", "<html><body>" + path + "</body></html>");
		}
	}
}
