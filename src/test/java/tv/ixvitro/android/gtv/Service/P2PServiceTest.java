package tv.ixvitro.android.gtv.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import standin.Account;
import standin.StandIns;
import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.utils.IxvitroAuth;

/** The P2P fallback through MainActivity, IxvitroAuth and P2PService against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class P2PServiceTest {
	private StandIns standIns;

	@After
	public void stop() {
		Host.finish();
		standIns.close();
	}

	private MainActivity logIn(Account account) throws Exception {
		standIns = Host.standIns(account);
		MainActivity activity = Host.launch().get();
		Host.network(true);
		Host.logIn(activity, "owner", "secret");
		return activity;
	}

	/**
	 * The tunnel counts as open while a TCP connect to its local port succeeds.
	 */
	private static boolean tunnelOpen() {
		try (Socket socket = new Socket("127.0.0.1", 18020)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void whenNeitherAddressAnswersTheDeviceIsReachedThroughTheTunnel() throws Exception {
		MainActivity activity = logIn(new Account("owner", "secret", "3").reachable(false, false).p2p("DID-0001", "k3y"));

		assertEquals(IxvitroAuth.garaGtvLocation.P2P, activity.getGtvLocation());
		assertEquals("127.0.0.1:18020", activity.getGtvHost());
		assertTrue(activity.isGtvLogedin());
		assertTrue(tunnelOpen());
		activity.selectSettingTab();
		// Lets the settings tab draw its connection texts before they are read.
		Host.settle(300);
		assertEquals("接続中（P2P）",
				((TextView) activity.findViewById(R.id.tab_setting_connection_status_text)).getText().toString());
		assertEquals("利用可",
				((TextView) activity.findViewById(R.id.tab_setting_connection_p2p_text)).getText().toString());
	}

	@Test
	public void aFailedLoginOverTheTunnelStopsIt() throws Exception {
		// The recorder's password differs from the one the app sends, so the log-in through the
		// tunnel fails.
		MainActivity activity = logIn(new Account("owner", "secret", "3").reachable(false, false)
				.p2p("DID-0001", "k3y").recorderPassword("changed"));
		// await returns false on timeout without failing; the assertion below catches a tunnel
		// that is still open.
		Host.await(() -> !tunnelOpen(), 3000);

		assertEquals(IxvitroAuth.garaGtvLocation.P2P, activity.getGtvLocation());
		assertFalse(activity.isGtvLogedin());
		assertFalse(tunnelOpen());
	}
}
