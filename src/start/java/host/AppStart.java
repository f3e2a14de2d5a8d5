/*
 * The app's start in its host, Robolectric: `mvn test -Dtest=AppStart` opens MainActivity as a
 * user's launch would, prints the texts the screen shows and saves target/screen.png.
 */
package host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import tv.ixvitro.android.gtv.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> app = Host.launch();
		Host.network(true);
		Host.settle(500);
		show(app.get(), "start");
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
