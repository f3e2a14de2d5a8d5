/*
 * Base for Volley POST requests to the web, device and TV-site APIs. It builds the URL from string
 * resources, the ApiType, and an optional host and session. Every constructor passes that URL to
 * Request, then sets a 10-second timeout with no retries. Constructors without an error listener
 * install BaseErrorListener. Subclasses share the static helpers that decode reply bytes as UTF-8
 * and parse integers with fallback values.
 */
package tv.ixvitro.android.gtv.api;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.constant.ApiType;
import tv.ixvitro.android.gtv.constant.GTVAuthResult;

/**
 * ガラポンTVのAPIに投げるリクエストのベースクラス
 */
abstract class BaseRequest<T> extends Request<T> {
    /**
     * @param context
     * @param type
     * @param apiResId 
     */
    public BaseRequest(Context context, ApiType type, int... apiResId) {
        // With no listener given, errors go to BaseErrorListener, which shows a toast.
        super(Request.Method.POST, makeUrl(context, type, null, apiResId), new BaseErrorListener(context));
        setDefaultRetryPolicy();
    }
    /**
     * @param context
     * @param type
     * @param errorListener
     * @param apiResId
     */
    public BaseRequest(Context context, ApiType type,
    		Response.ErrorListener errorListener, int... apiResId) {
    	super(Request.Method.POST, makeUrl(context, type, null, apiResId), errorListener);
    	setDefaultRetryPolicy();
    }
    /**
     * @param context
     * @param type
     * @param endPoint
     * @param apiResId 
     */
    public BaseRequest(Context context, ApiType type, String endPoint, int... apiResId) {
        super(Request.Method.POST, makeUrl(context, type, endPoint, apiResId), new BaseErrorListener(context));
        setDefaultRetryPolicy();
    }
    /**
     * @param context
     * @param type
     * @param endPoint
     * @param errorListener
     * @param apiResId 
     */
    public BaseRequest(Context context, ApiType type, String endPoint, 
    		Response.ErrorListener errorListener, int... apiResId) {
    	super(Request.Method.POST, makeUrl(context, type, endPoint, apiResId), errorListener);
    	setDefaultRetryPolicy();
    }

    /**
     * @param context
     * @param type
     * @param endPoint
     * @param gtvsession
     * @param errorListener
     * @param apiResId 
     */
    public BaseRequest(Context context, ApiType type, String endPoint,
    				   String gtvsession, Response.ErrorListener errorListener,
    				   int... apiResId) {
    	// Only this form puts a session id into the URL; the others pass null, so no gtvsession
    	// parameter is added.
    	super(Request.Method.POST, makeUrl(context, type, endPoint, gtvsession, apiResId), errorListener);
    	setDefaultRetryPolicy();
    }

    /**
     * 各リクエストに必要なURL文字列を返す
     *
     * @param context
     * @param type
     * @param endPoint
     * @param apiResId
     * @return
     */
    protected static String makeUrl(Context context, ApiType type, String endPoint, int... apiResId) {
    	// Delegates with a null session, so the URL carries no gtvsession query.
    	return makeUrl(context, type, endPoint, null, apiResId);
    }

    protected static String makeUrl(Context context, ApiType type, String endPoint,
    								String gtvsession, int... apiResId) {
        Resources res = context.getResources();
        Uri.Builder url = new Uri.Builder();

        if (type == ApiType.Web) {
            url.scheme(res.getString(R.string.web_api_http_scheme))
                 .authority(res.getString(R.string.web_api_http_host));
        } else if (type == ApiType.GTVDevice){
            url.scheme(res.getString(R.string.gtv_api_http_scheme))
                 .encodedAuthority(endPoint);
        } else if (type == ApiType.TVSite){
        	url.scheme(res.getString(R.string.tv_site_http_scheme))
        		.authority(res.getString(R.string.tv_site_http_host));
        }

        // Passing no ids gives an empty array; the null check covers an explicit null.
        if (apiResId != null) {
            for (int resId: apiResId) {
                String uri = res.getString(resId);
                url.appendEncodedPath(uri);
            }
        }
        // gtvsession, when given, comes before dev_id; dev_id is added for every device call and
        // never for the other types.
        if (type == ApiType.GTVDevice) {
        	if (gtvsession != null) {
        		url.appendQueryParameter("gtvsession", gtvsession);
        	}
            url.appendQueryParameter("dev_id", context.getResources().getString(R.string.developer_id));
        }
        String urlstr = url.build().toString();
        Log.i("ProgramConv", "url:" + urlstr);
        return urlstr;
    }

    private void setDefaultRetryPolicy() {
        // 10000 ms timeout and 0 retries, so each request is tried once.
        setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    protected static String responseDataToString(byte[] data) {
        String text = "";
        try {
            // Returns the empty string if the charset is unsupported, which never happens for
            // UTF-8 on Java.
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return text;
    }

    /**
     * Falls back to GTVAuthResult.SUCCESS when the text is not an integer: "abc" or null gives
     * SUCCESS, while "2" gives 2.
     */
    protected static int parseLoginStatus(String text) {
        int login = GTVAuthResult.SUCCESS;
        try {
            login = Integer.parseInt(text);
        } catch (Throwable t) {
        }
        return login;
    }

    /**
     * Returns -1 for text that is not an integer, so that case can't be told apart from a real -1.
     */
    protected static int parseInt(String text) {
        int i = -1;
        try {
            i = Integer.parseInt(text);
        } catch (Throwable t) {
        }
        return i;
    }
}
