/*
 * Stand-in servers (outside the app): the common part of a small HTTP site on this machine's
 * loopback, built on NanoHTTPD (which sends header names as written, as real servers do).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Each request goes through handle with one form map: query pairs first, then a URL-encoded body,
 * so a body value replaces a query value of the same name. A handler that throws gets a 500 whose
 * body is the exception text.
 */
abstract class Site {
	private NanoHTTPD server;

	/** One request and the reply being made to it. */
	static class Exchange {
		final String method;
		final String path;
		final String query;
		private final Map<String, String> headers;
		private final List<String[]> replyHeaders = new ArrayList<>();
		private NanoHTTPD.Response response;
		/** The reply goes in chunks with no length, as a server sends what it makes as it goes. */
		boolean chunked;

		Exchange(String method, String path, String query, Map<String, String> headers) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
		}

		String header(String name) {
			return headers.get(name.toLowerCase());
		}

		void addHeader(String name, String value) {
			replyHeaders.add(new String[] {name, value});
		}

		void reply(int code, String type, byte[] body, int offset) {
			NanoHTTPD.Response.IStatus status = new NanoHTTPD.Response.IStatus() {
				public String getDescription() {
					// The reason phrase is only ever OK below 300 and Error otherwise, unlike
					// HTTP's standard phrases such as Not Found for 404.
					return code + " " + (code < 300 ? "OK" : "Error");
				}

				public int getRequestStatus() {
					return code;
				}
			};
			ByteArrayInputStream data = new ByteArrayInputStream(body, offset, body.length - offset);
			response = chunked ? NanoHTTPD.newChunkedResponse(status, type, data)
					: NanoHTTPD.newFixedLengthResponse(status, type, data, body.length - offset);
			for (String[] h : replyHeaders) {
				response.addHeader(h[0], h[1]);
			}
		}
	}

	/** Listens on 127.0.0.1 at the given port (0: any free one). */
	void listen(int port) throws IOException {
		server = new NanoHTTPD("127.0.0.1", port) {
			@Override
			public Response serve(IHTTPSession session) {
				String uri = session.getUri();
				if (uri.startsWith("http://")) {
					// a request line through the proxy names the host too
					int slash = uri.indexOf('/', 7);
					uri = slash < 0 ? "/" : uri.substring(slash);
				}
				Exchange exchange = new Exchange(session.getMethod().name(), uri,
						session.getQueryParameterString(), session.getHeaders());
				try {
					Map<String, String> form = new HashMap<>();
					parse(exchange.query, form);
					String length = exchange.header("content-length");
					String type = exchange.header("content-type");
					if (length != null && Integer.parseInt(length) > 0) {
						byte[] body = session.getInputStream().readNBytes(Integer.parseInt(length));
						if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
							parse(new String(body, StandardCharsets.UTF_8), form);
						}
					}
					handle(exchange, uri, form);
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", e.toString());
				}
				return exchange.response;
			}
		};
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	int port() {
		return server.getListeningPort();
	}

	void stop() {
		server.stop();
	}

	abstract void handle(Exchange exchange, String path, Map<String, String> form) throws IOException;

	private static void parse(String text, Map<String, String> into) {
		if (text == null) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	static String cookie(Exchange exchange, String name) {
		String header = exchange.header("Cookie");
		if (header != null) {
			for (String pair : header.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	static void send(Exchange exchange, int code, String type, String body) {
		send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(Exchange exchange, int code, String type, byte[] body) {
		exchange.reply(code, type, body, 0);
	}

	static void json(Exchange exchange, String json) {
		send(exchange, 200, "application/json; charset=UTF-8", json);
	}

	static String md5(String text) {
		try {
			StringBuilder out = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				out.append(String.format("%02x", b & 0xff));
			}
			return out.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A loopback port that nothing listens on: an address that does not answer. */
	static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
