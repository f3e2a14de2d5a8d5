/*
 * Stand-in for the ad SDK's listener interface (no registry serves the SDK).
 * Only the callbacks that the app implements.
 */
package net.nend.android;

public interface NendAdListener {
	void onReceiveAd(NendAdView nendAdView);

	void onFailedToReceiveAd(NendAdView nendAdView);

	void onClick(NendAdView nendAdView);

	void onDismissScreen(NendAdView nendAdView);
}
