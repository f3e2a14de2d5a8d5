/*
 * Shows the TV site in a WebView and routes its video links to the device tab. onCreateView either
 * resumes at the URI MainActivity saved last time or logs in afresh by posting the stored
 * credentials, and onPause saves where the user was. TVSiteWebViewClient turns player links into
 * device-tab calls, records the page to restore in mLastUri, and refreshes the session from the
 * cookie after portal pages. The page's script passes a gtvid through the "app" JavaScript
 * interface. PostMessageTask fetches the current session over HTTP and hands it to MainActivity.
 */
package tv.ixvitro.android.gtv.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.utils.AppSettings;

public class TVSiteFragment extends BaseWebViewFragment {

    /**
     * Shared by every PostMessageTask run.
     */
    private DefaultHttpClient httpClient = new DefaultHttpClient();
    /**
     * Page to restore when the view is next created; the web client sets it, and onCreateView and
     * the client's constructor clear it.
     */
    private Uri mLastUri;
    /**
     * Set only by page script through JsObject.setGtvId; stays null until the page calls it.
     */
    private String gtvid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Uri uri = mActivity.getCurrentTVSiteUri();

        Log.i("TVSITE", "uri:" + uri);
        // A saved URI resumes the previous page; without one, the site is opened through a fresh
        // login post.
        if (uri != null) {
            mWebView.loadUrl(uri.toString());
        } else {
            loginToTvSite();
        }
        JsObject jsobj = new JsObject();
        // Page script can call app.setGtvId(...) to pass a gtvid into this fragment.
        mWebView.addJavascriptInterface(jsobj, "app");
        postHideController();

        mLastUri = null;
        return mView;
    }

	@Override
	public void onPause() {
		super.onPause();

		// mLastUri is preferred because, around a gtv_redirect, it holds the page before the
		// redirect, not wherever the WebView ended up.
		if (mLastUri != null) {
			mActivity.setCurrentTVSiteUri(mLastUri);
		} else {
			String url = mWebView.getUrl();
			Log.i("TVSITE", "onPause geturl:" + url);
			if (url != null) {
				mActivity.setCurrentTVSiteUri(Uri.parse(url));
			}
		}
	}

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch(id) {
        case R.id.tab_controllable_webview_controller_back:
            if(mWebView.canGoBack()) {
                mWebView.goBack();
            }
            break;
        case R.id.tab_controllable_webview_controller_reload:
            mWebView.reload();
            break;
        case R.id.tab_controllable_webview_controller_home:
            // Home posts the login again rather than loading a fixed page.
            loginToTvSite();
            break;
        }
    }

    @Override
    protected void initWebViewClient() {
        // Allowed hosts come from a resource array and go to the base client.
        mWebViewClient = new TVSiteWebViewClient(getActivity().getResources().getStringArray(R.array.web_settings_allow_hosts_tv_site));
    }

    private void loginToTvSite() {
        Log.i("TVSITE", "login to tv site");

        final String url = "http://portal.example/gtvlogin_v2";
        final String userName = AppSettings.getIxvitroId(mActivity);
        final String md5Passwd = AppSettings.getIxvitroMd5Passwd(mActivity);
        final String apikey = mActivity.getResources().getString(R.string.tv_site_apikey);
        // Builds a form body such as gid=<id>&md5passwd=<hash>&save=1&appkey=<key>, with each
        // value inserted as stored.
        final String data = String.format("gid=%1$s&md5passwd=%2$s&save=1&appkey=%3$s", userName, md5Passwd, apikey);
        mWebView.postUrl(url, EncodingUtils.getBytes(data, "UTF-8"));
    }

    private class TVSiteWebViewClient extends BaseWebViewClient {

        public TVSiteWebViewClient(String... allowHosts) {
            super(allowHosts);
            // Writes the outer fragment's field, so a new client starts with no page recorded.
            mLastUri = null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // ビューアーのリンクを押したときの処理
            if(url != null) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();

                List<String> pathSegs = uri.getPathSegments();
                // Viewer links go to the device tab; returning false also lets the WebView load
                // them.
                if(url.contains("/main.page#/viewer/player.page?gtvid=")) {
                    Log.i("WEBVIEW", "player1:" + url);
                    mActivity.selecGDeviceTab(uri);
                    return false;
                } else if("media.example".equals(host) && (pathSegs != null && pathSegs.size() == 2) && "play".equals(pathSegs.get(0))) {
                    Log.i("WEBVIEW", "player2:" + url);
                    String gtvHost = mActivity.getGtvHost();
                    String gtvid = pathSegs.get(1);
                    if(gtvHost != null) {
                        String gtvUrl = String.format("http://%1$s/play/%2$s", gtvHost, gtvid);
                        Log.i("WEBVIEW", "to gtvtab:" + gtvUrl);
                        mActivity.selecGDeviceTab(Uri.parse(gtvUrl));
                        return false;
                    } else {
                        // With no known host, a toast is shown and the code falls through to
                        // record history and defer to the base client.
                        Toast.makeText(mActivity, R.string.msg_network_error, Toast.LENGTH_LONG).show();
                        Log.i("TOAST","gtvhost is null at tvsite");
                    }
                } else if("media.example".equals(host)) {
                    //play以外はWebViewでそのまま読み込む
                    Log.i("WEBVIEW", "redirect:" + url);
                    return false;
                }


                Log.i("WEBVIEW", "player3:" + url);
                //gtv_redirectの直前でのURLを保存しておく
                String curUrl = mWebView.getUrl();
                // A single-segment gtv_redirect path on the portal host makes the current page,
                // the one before the redirect, the page to restore.
                if("portal.example".equals(host) && (curUrl != null) && (pathSegs != null && pathSegs.size() == 1) && "gtv_redirect".equals(pathSegs.get(0))) {
                    mLastUri = Uri.parse(curUrl);
                } else {
                    // 履歴にいれる
                    mLastUri = uri;
                }
            }

            // The base client makes the final loading decision for anything not handled above.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(url.contains("http://portal.example/")){
            	//TV-SITEのページではcookieからセッションを取りなおす
            	Log.i("GTVSESS_URL", "url:" + url);
            	// Every page finished under the portal prefix refreshes the session passed to
            	// MainActivity.
            	getGtvSessionFromCookie();
            }
            super.onPageFinished(view, url);
        }

    }

    @Override
	protected String getGtvidFromUri(final Uri uri) {
		return gtvid;
	}

	@Override
	protected String getGtvSessionFromCookie() {
		final String gtvsession = getGtvSessionFromCookie("http://portal.example/", "gtvsession");
		// Only a cookie that is found replaces the activity's stored session.
		if (gtvsession != null) {
			mActivity.setGtvTvSiteSession(gtvsession);
		}
		return gtvsession;
	}

	public class PostMessageTask extends AsyncTask<String, Integer, Integer> {

		protected Integer doInBackground(String... content) {
			// Sets a 10-second connect timeout on the shared client's params on each run.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
			HttpGet httpGet = new HttpGet("http://portal.example/service/Device/Login/getCurrentGtvSession");

			try {
				httpClient.execute(httpGet, new ResponseHandler<String>() {

					@Override
					public String handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						// Only a 200 reply is read; any other status is ignored.
						switch (response.getStatusLine().getStatusCode()) {
						case HttpStatus.SC_OK:
		                	String resstr = EntityUtils.toString(response.getEntity(),"UTF-8");
		                    try {
								JSONObject json = new JSONObject(resstr);
			                	// A missing key keeps its default. {"status":1,"gtvsess":"x"}
			                	// stores "x", while {"status":0} or a reply without gtvsess stores
			                	// nothing.
			                	int status = 0;
			                	String sess = null;
			                	if(json.has("status")){
			                		status = json.getInt("status");
			                	}
			                	if(json.has("gtvsess")){
			                		sess = json.getString("gtvsess");
			                	}
			                	if (status == 1 && sess != null) {
			                		mActivity.setGtvSession(sess);
			                	}

							} catch (JSONException e) {
								e.printStackTrace();
							}
		                    break;
		                default:
		                    break;
		                }
						return null;
					}
		        });
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Always 0; the only outcome is the session set above.
			return 0;
		}
	}

    public class JsObject {
    	@SuppressWarnings("unused")
    	@JavascriptInterface
		public void setGtvId(String jsgtvid) {
    		gtvid = jsgtvid;
		}
    }

}
