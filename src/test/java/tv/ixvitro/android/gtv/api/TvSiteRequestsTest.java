/*
 * Sends TVSiteLogin and GetTVSiteResume through a real Volley queue to what Host.standIns started.
 * Each listener callback writes into one shared slot, and send waits for that slot to be filled.
 * The test checks that the resume request fails without a log-in and with a wrong password, and
 * succeeds once a log-in has given a session cookie.
 */
package tv.ixvitro.android.gtv.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import standin.Account;
import standin.StandIns;
import tv.ixvitro.android.gtv.utils.CryptUtils;

/** The public TV site requests against the TV site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TvSiteRequestsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private StandIns standIns;
	/**
	 * A one-element array, so the listener's methods can write the delivered value into it and
	 * send can read it.
	 */
	private final String[] delivered = new String[1];

	@After
	public void stop() {
		// The default cookie handler is cleared after the test, so cookies from this test do not
		// reach the next one.
		CookieHandler.setDefault(null);
		standIns.close();
	}

	/**
	 * One class serves both listener types. Every success value and every "error" goes into
	 * delivered[0], so only one request may be waiting at a time.
	 */
	private class Listener implements TVSiteLogin.TVSiteLoginListener, GetTVSiteResume.GetTVSiteResumeListener {
		public void onDeliverCookieValue(String s) {
			delivered[0] = s;
		}

		public void onDeliverTVSiteResume(String s) {
			delivered[0] = s;
		}

		public void onErrorResponse(VolleyError error) {
			delivered[0] = "error";
		}
	}

	private String send(RequestQueue queue, com.android.volley.Request<?> request) {
		// The slot is cleared before the request is queued. Without that, the wait would end at
		// once on the answer to the previous request.
		delivered[0] = null;
		queue.add(request);
		Host.await(() -> delivered[0] != null, 5000);
		return delivered[0];
	}

	@Test
	public void theLoginGivesTheSessionCookieAndTheResumeNeedsIt() throws Exception {
		standIns = Host.standIns(new Account("owner", "secret", "3"));
		// The default CookieManager keeps the cookie set by the log-in, so the later resume
		// request carries it. Before the log-in, there is no cookie to send.
		CookieHandler.setDefault(new CookieManager());
		RequestQueue queue = Volley.newRequestQueue(context);

		assertEquals("error", send(queue, new GetTVSiteResume(context, "1SJP00011700000000", new Listener())));
		// The password is sent as its MD5, so a wrong password is checked in the same form the app
		// uses.
		assertEquals("error", send(queue, new TVSiteLogin(context, "owner", CryptUtils.md5("wrong"), new Listener())));
		String cookie = send(queue, new TVSiteLogin(context, "owner", CryptUtils.md5("secret"), new Listener()));
		// The cookie delivered is gtvsession with 32 lower-case hex digits, followed by path=/.
		assertTrue(cookie, cookie.matches("gtvsession=[0-9a-f]{32}; path=/"));
		assertEquals("success", send(queue, new GetTVSiteResume(context, "1SJP00011700000000", new Listener())));
	}
}
