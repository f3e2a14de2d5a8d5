/*
 * Shows the recording device's web UI in a WebView and keeps it logged in against the device host
 * that the activity currently reports. On resume, createWebView either reloads the saved page,
 * with its host rewritten if the device address changed, or posts a fresh login form. On pause the
 * current URL is saved back to the activity. The GDeviceWebView client watches requests: a hit on
 * the login page, or on a page from another host, sends a message to LocationChangeHandler. That
 * handler stops loading and, one second later, posts the login again. The session cookie is read
 * and stored after each page finishes.
 */
package tv.ixvitro.android.gtv.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.utils.AppSettings;
import tv.ixvitro.android.gtv.utils.IxvitroAuth;

public class GTVDeviceFragment extends BaseWebViewFragment{
    /**
     * Created with the fragment, so it is bound to the looper of the thread that builds the
     * fragment. shouldInterceptRequest runs on a WebView background thread and hands its work to
     * this handler.
     */
    LocationChangeHandler lchandler = new LocationChangeHandler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        postHideController();
        return mView;
    }
    
    @Override
    public void onResume(){    
        Log.i("GTVPage", "LIFECYCLE GTVDeviceFragment onResume");
        super.onResume();
        createWebView();
    }
    
    @Override
    public void onPause() {
    	super.onPause();

        String url = mWebView.getUrl();

        if(url != null){
            // Saving the page lets the next onResume return the user to the same device page.
            mActivity.setCurrentGTVDeviceUri(Uri.parse(url));
        }
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Forces the next createWebView to load a page, because the WebView's content is gone with
    	// the view.
    	recreateview = true;
    	Log.i("WEBVIEW","onDestroyView");
    }
    
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
        switch (id) {
        case R.id.tab_controllable_webview_controller_back:
        	/* 戻る */
        	if(mWebView.canGoBack()){
        		mWebView.goBack();
        	}
        	break;
        case R.id.tab_controllable_webview_controller_reload:
        	/* リロード */
        	mWebView.reload();
            break;
        case R.id.tab_controllable_webview_controller_home:
            /* ホームボタン */
        	loginToGTVDevice();
            break;
        }
	}    
	
	@Override
	protected void initWebViewClient() {
		mWebViewClient = new GDeviceWebView(mActivity.getAllowHost());
	}
	    
	public void createWebView() {
        Uri uri = mActivity.getCurrentGTVDeviceUri();
        if(uri != null){
        	String currentGtvHost = mActivity.getGtvHost();
        	Log.i("createWebView","isUrl:" + uri.toString());
        	if(currentGtvHost != null && !currentGtvHost.equals(uri.getAuthority())){
        		try{
        			/* GTVアドレスが変更されていればそれを優先で書き換え */
            		String url = uri.toString();
            		uri = Uri.parse(url.replace(uri.getAuthority(), currentGtvHost));
                	recreateview = true;
        		}catch(NullPointerException e){
        			Log.e("createWebView","NullPointerException");
        		}
        	}

			// A WebView that has no page yet must always load one.
			if (mWebView.getUrl() == null) recreateview = true;
        	
			if(recreateview){
				// A session cookie alone is not enough; without a loaded page the login form is
				// posted with the saved page as the redirect target.
				if(getGtvSessionFromCookie() != null && mWebView.getUrl() != null){
					/* ログイン済 */
					Log.i("createWebView","allready loged in:" + uri.toString());
					mWebView.loadUrl(uri.toString());
				}else{
					/* 未ログイン */
					Log.i("createWebView","not loged in:" + uri.toString());
					loginToGTVDevice(uri.toString());
				}
			}
        }else{
			loginToGTVDevice();
        }
        // Cleared after each call, so a later resume reloads only if the host changed, the view
        // was destroyed, or the WebView has no page.
        recreateview = false;
	}

	// GTVデバイスへログインする
	private void loginToGTVDevice(){
		loginToGTVDevice(null);
	}

	private void loginToGTVDevice(String redirect){
		// The login form is always posted to the root of the device host the activity reports at
		// this moment.
		String url = String.format("http://%1$s/", mActivity.getGtvHost());
		String userName = AppSettings.getIxvitroId(mActivity);
		String passwd = AppSettings.getIxvitroMd5Passwd(mActivity);
		String data;
		if(redirect != null){
			try {
				// Only the redirect is URL-encoded, because it is itself a URL inside the form
				// body. UTF-8 is always supported, so the catch is not expected to run.
				redirect = URLEncoder.encode(redirect, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// ありえない
				e.printStackTrace();
			}
			data = String.format("LoginID=%1$s&Passwd=%2$s&play=%3$s", userName, passwd, redirect);
		}else{
			data = String.format("LoginID=%1$s&Passwd=%2$s", userName, passwd);
		}
		mWebView.postUrl(url, EncodingUtils.getBytes(data, "UTF-8"));
	}
	
	// URLのFragmentからgtvidを取得する。
	@Override
	protected String getGtvidFromUri(Uri uri) {
		String frag = uri.getFragment();
		// The gtvid is read from the query inside the fragment. For example, "#list?gtvid=5" gives
		// "5", and a URI with no fragment gives null.
		return frag == null ? null : Uri.parse(frag).getQueryParameter("gtvid");
	}

	@Override
	protected String getGtvSessionFromCookie() {
        // GTVセッションidを持ってくる
        String url = mWebView.getUrl();
        if (url == null) {
        	// With no page loaded, the cookie lookup uses the saved device URI instead.
        	url = mActivity.getCurrentGTVDeviceUri().toString();
        }
        
        // Only the cookie named IxvitroAuthKey counts as the device session.
        String gtvsession = getGtvSessionFromCookie(url, "IxvitroAuthKey");

		if(gtvsession != null){
			// 見つかれば保存しておく;
			mActivity.setGtvDeviceSession(gtvsession);
		}

	    return gtvsession;
	}

	/**
	 * GTV-DEVICEやTVレコーダーの画面でwebviewを表示するクライアント
	 */
	private class GDeviceWebView extends BaseWebViewClient {
		public GDeviceWebView(String... allowHosts) {
			super(allowHosts);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		    Uri uri = Uri.parse(url);
		    if (uri!=null) {
			    if (uri.getPath()!=null) {
				    // Landing on the login page means the session was lost; obj is null, so the
				    // handler logs in again without a redirect.
				    if (uri.getPath().equals("/auth/login.ixvitro")) {
					    // ログインページに飛ばされたらログインし直す
					    lchandler.sendMessage(Message.obtain(null,0,0,0,null));                      	
				    }
			    	else if (uri.getPath().endsWith("ixvitro")) {
			    		// アドレスが現在のGTVホストと違えば、そのURLへログインし直す
			    		Log.i("WEBVIEW","do::"+ url);
			    		String hostPort;
			    		// In GLOBAL mode an authority without a port gets ":80" appended so that
			    		// it can be compared with the stored host. For example, "hostA" becomes
			    		// "hostA:80".
			    		if (mActivity.getGtvLocation() == IxvitroAuth.garaGtvLocation.GLOBAL && uri.getPort() == -1) {
			    			hostPort = uri.getAuthority() + ":80";
			    		}
			    		else {
			    			hostPort = uri.getAuthority(); 
			    		}
			    		if (!mActivity.getGtvHost().equals(hostPort)) {
			    			// A device page served from a host other than the current one triggers
			    			// a re-login that redirects back to that page.
			    			lchandler.sendMessage(Message.obtain(null,0,0,0,url));                      	
			    		}
			    	}
			    }
		    }
			// Requests are never intercepted here; the messages above only schedule a re-login.
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    Uri uri = Uri.parse(url);
		    boolean flag = false;
		    if (uri!=null) {
			    // Links to the TV site host are handed to the activity's TV site tab; every other
			    // URL is left to the base client.
			    if (mActivity.getResources().getString(R.string.tv_site_http_host).equals(uri.getHost())) {
		            Log.i("WEBVIEW","to tvsitetab:" + url);
		            mActivity.selectTVSiteTab(uri);
			    }
			    else {
			    	flag = super.shouldOverrideUrlLoading(view, url);
			    }
		    }
		    else {
		    	flag = super.shouldOverrideUrlLoading(view, url);
		    }
			return flag;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
				Log.i("GTVSESS_URL","url:" + url);
        		// セッションを取得する
				GTVDeviceFragment.this.getGtvSessionFromCookie();
				
			super.onPageFinished(view, url);
		}
	}

    final class LocationChangeHandler extends Handler
    {
		@Override
		public void handleMessage(Message msg)
        {
        	// Stops the page that triggered the message so it does not finish loading before the
        	// re-login.
        	mWebView.stopLoading();
            String url = (String)msg.obj;
            if (url!=null) {
            	Uri uri = Uri.parse(url);
            	if (uri==null) {
            		return;
            	}
            	String gtvhost = mActivity.getGtvHost();
            	if (gtvhost==null) {
            		Log.e("HOSTERROR","gtvhost is null");
            		return;
            	}
            	// replaceAll treats the old authority as a regular expression, so each dot in it
            	// matches any character.
            	url = url.replaceAll(uri.getAuthority(),mActivity.getGtvHost());
            }
            final String loginUrl = url;
            // The login is posted one second later, on this handler's thread.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loginToGTVDevice(loginUrl);
                }
            }, 1000);
        }
    }

}
