/*
 * The app's start in its host, Robolectric: `mvn test -Dtest=AppStart` starts the stand-in
 * servers, opens MainActivity as a user's launch would, and shows each screen a user goes
 * through (its texts printed, a PNG saved as target/screen-NAME.png): the first screen, then the
 * log-in (ID "owner", password "secret") and the connection screen; and (p2p) the same log-in for a
 * recorder whose addresses don't answer, reached through the P2P tunnel.
 */
package host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.Account;
import standin.StandIns;
import tv.ixvitro.android.gtv.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandIns standIns = Host.standIns(new Account("owner", "secret", "3"));
		try {
			ActivityController<MainActivity> app = Host.launch();
			Host.network(true);
			Host.settle(500);
			show(app.get(), "start");

			Host.logIn(app.get(), "owner", "secret");
			app.get().selectSettingTab();
			Host.settle(1000);
			show(app.get(), "connection");
		} finally {
			Host.finish();
			standIns.close();
		}
	}

	@Test
	public void p2p() throws Exception {
		StandIns standIns = Host.standIns(
				new Account("owner", "secret", "3").reachable(false, false).p2p("DID-0001", "k3y"));
		try {
			ActivityController<MainActivity> app = Host.launch();
			Host.network(true);
			Host.logIn(app.get(), "owner", "secret");
			app.get().selectSettingTab();
			Host.settle(1000);
			show(app.get(), "p2p");
		} finally {
			Host.finish();
			standIns.close();
		}
	}

	static void show(MainActivity activity, String name) throws Exception {
		System.out.println("---- screen: " + name + " ----");
		for (String text : Host.texts(activity.getWindow().getDecorView())) {
			System.out.println(text);
		}
		File png = new File("target/screen-" + name + ".png");
		Host.screenshot(activity, png);
		System.out.println("---- saved " + png);
	}
}
