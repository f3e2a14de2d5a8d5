/*
 * A WebView under Robolectric loads nothing; this shadow keeps what the app posts (postUrl) so
 * that the host can do the page's part: send it to the server, keep the cookies the server sets
 * and tell the app's WebViewClient that the page finished (Host.loadPosted).
 */
package host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
	String postedUrl;
	byte[] postedData;

	@Implementation
	protected void postUrl(String url, byte[] data) {
		postedUrl = url;
		postedData = data;
		loadUrl(url);
	}
}
