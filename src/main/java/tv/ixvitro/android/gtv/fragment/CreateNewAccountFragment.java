/*
 * Shows the account-creation page from a resource URL inside a WebView, with JavaScript and zoom
 * enabled, and tells the host activity that this settings screen is showing.
 */
package tv.ixvitro.android.gtv.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.constant.TabTag;

public class CreateNewAccountFragment extends BaseFragment {
	
	private MainActivity mActivity;
	private LayoutInflater mInflater;
	
	private WebView mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mActivity = (MainActivity) getActivity();
		mInflater = inflater;
		
		createNewAccountView();
		// Registers this screen with the activity as the one now shown in the settings tab.
		mActivity.settingFragmentShow(TabTag.STAB_CREATE_NEW_ACCOUNT_FRAGMENT);
		
		return mView;
	}	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void createNewAccountView() {
		mView = (WebView) mInflater.inflate(R.layout.tab_webview, null, false);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		mView.setWebViewClient(new WebViewClient());
		mView.setWebChromeClient(new WebChromeClient());
		mView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings webSettings = mView.getSettings(); 
		// JavaScript is turned on for the loaded page, which is why the lint warning is suppressed
		// above.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		
		mView.loadUrl(mActivity.getString(R.string.web_settings_uri_create_new_account));
		Log.i("view","to:" + mActivity.getString(R.string.web_settings_uri_create_new_account));
	}
}
