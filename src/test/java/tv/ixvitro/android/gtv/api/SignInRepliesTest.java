/*
 * Feeds made-up reply bodies straight into parseNetworkResponse of GetGTVAdress and GTVAuthFor2,
 * with no network. It checks what each parser delivers for an accepted reply, a refused reply and
 * a malformed reply. It also round-trips a GTVDevice with its P2P fields through a Parcel.
 */
package tv.ixvitro.android.gtv.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.ixvitro.android.gtv.bean.GTVDevice;
import tv.ixvitro.android.gtv.bean.GTVSession;

/** How the sign-in reply and the version-2 device login reply are read. */
@RunWith(RobolectricTestRunner.class)
public class SignInRepliesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static NetworkResponse reply(String body) {
		// Only the body is given, and it is encoded as UTF-8, because the parsers read nothing
		// else.
		return new NetworkResponse(body.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void aRefusedSignInIsDeliveredWithItsStatus() {
		Response<GTVDevice> result = new GetGTVAdress(context, "owner", "x", null)
				.parseNetworkResponse(reply("{\"status\":212}"));

		assertTrue(result.isSuccess());
		// A non-zero status is not an error. The reply is a success, and its status is read back
		// as the login result code.
		assertEquals(212, result.result.getLoginResultCode());
	}

	@Test
	public void aSignInReplyThatIsNotJsonOrDoesNotDecryptIsAnError() {
		GetGTVAdress request = new GetGTVAdress(context, "owner", "x", null);

		Response<GTVDevice> notJson = request.parseNetworkResponse(reply("<html>"));
		Response<GTVDevice> noPayload = request.parseNetworkResponse(reply("{\"status\":0}"));
		// Each of the three bodies fails at a different step: it is not JSON, it has no "crypted"
		// field, or it has a "crypted" value that does not decrypt.
		Response<GTVDevice> badPayload = request.parseNetworkResponse(reply("{\"status\":0,\"crypted\":\"AAAA\"}"));

		assertFalse(notJson.isSuccess());
		// The error message tells the failures apart. Input that is not JSON and a missing payload
		// both give "2", while a payload that fails to decrypt gives "1".
		assertEquals("2", notJson.error.getMessage());
		assertFalse(noPayload.isSuccess());
		assertEquals("2", noPayload.error.getMessage());
		assertFalse(badPayload.isSuccess());
		assertEquals("1", badPayload.error.getMessage());
	}

	@Test
	public void theDevicesP2PSettingsSurviveAParcel() {
		GTVDevice device = new GTVDevice();
		device.setPipaddr("127.0.0.1:8080");
		device.setP2PEnable(true);
		device.setP2PDid("DID-0001");
		device.setP2PInitstring("127.0.0.1:8080");
		device.setP2PAeskey("0123456789abcdef");

		Parcel parcel = Parcel.obtain();
		device.writeToParcel(parcel, 0);
		// The position goes back to 0 so that CREATOR reads from the start of what writeToParcel
		// wrote.
		parcel.setDataPosition(0);
		GTVDevice read = GTVDevice.CREATOR.createFromParcel(parcel);

		assertEquals(device.toString(), read.toString());
		assertTrue(read.getP2PEable());
	}

	@Test
	public void theVersionTwoReplySetsTheSessionFromItsPairs() {
		GTVAuthFor2 request = new GTVAuthFor2(context, "127.0.0.1:80", "owner", "x", null, null);

		GTVSession ok = request.parseNetworkResponse(
				reply("{\"status\":\"1\",\"login\":\"1\",\"gtvsession\":\"abc\",\"version\":\"GTV2.130710\"}")).result;
		GTVSession refused = request.parseNetworkResponse(reply("{\"status\":\"1\",\"login\":\"200\"}")).result;

		assertEquals(1, ok.status);
		assertEquals(1, ok.login);
		assertEquals("abc", ok.gtvSession);
		assertEquals("GTV2.130710", ok.version);
		assertEquals(200, refused.login);
		// A refused reply has no gtvsession pair, so that field stays null and no placeholder is
		// put in its place.
		assertEquals(null, refused.gtvSession);
	}
}
