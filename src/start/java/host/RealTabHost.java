/*
 * Robolectric's own TabHost shadow puts the tab indicators beside the tab widget rather than in
 * it; these empty shadows take its place, so the framework's real TabHost and TabSpec run.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
