/*
 * Stand-in servers (outside the app): the TV-listing site. It logs its users in with their ID and
 * MD5 password and the app's API key, and keeps their recorder session in a cookie.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

class TvSite {
	private final SignIn signIn;
	private final String apiKey;

	TvSite(SignIn signIn, String apiKey) {
		this.signIn = signIn;
		this.apiKey = apiKey;
	}

	void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		Site.send(exchange, 404, "text/plain", "not found");
	}
}
