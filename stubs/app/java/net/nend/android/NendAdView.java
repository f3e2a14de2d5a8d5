/*
 * Stand-in for the ad SDK's banner view (no registry serves the SDK): a plain view that
 * shows a grey banner; no ad is fetched and no listener is called.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class NendAdView extends TextView {

	public NendAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setText("AD");
	}

	public void loadAd() {
	}

	public void resume() {
	}
}
