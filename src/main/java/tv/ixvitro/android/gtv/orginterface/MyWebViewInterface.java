/*
 * Callbacks a web view fires on reaching and leaving its scroll top.
 */
package tv.ixvitro.android.gtv.orginterface;

public interface MyWebViewInterface {
	
	/**
	 * スクロールバーが一番上にいる状態から指を離したときに呼ばれる
	 */
	public void leaveScrollTop();
	/**
	 * スクロールバーが一番上を取得したときに呼ばれる。簡単に言えば一番上にいったとき
	 */
	public void reachScrollTop();
}
