/*
 * Logs in to the TV site and returns the session cookie the server sets. The user ID, MD5
 * password, a save flag and the site API key are posted as form fields. parseNetworkResponse scans
 * the response headers for Set-Cookie and passes that value to onDeliverCookieValue, or fails when
 * the header is absent.
 */
package tv.ixvitro.android.gtv.api;

import android.content.Context;
import android.content.res.Resources;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.constant.ApiType;

public class TVSiteLogin extends BaseRequest<String> {
    private String mUserName;
    private String mMd5Passwd;
    /**
     * Resources kept from the constructor's context so getParams can read the API key when the
     * body is built.
     */
    private Resources mRes;
    private TVSiteLoginListener mListener;



    public interface TVSiteLoginListener extends Response.ErrorListener {
        public void onDeliverCookieValue(String s);
    }

    public TVSiteLogin(Context c, String id, String passwd, TVSiteLoginListener l) {
        super(c, ApiType.TVSite, l, R.string.tv_site_method_gtvlogin_v2);
        mRes = c.getResources();
        mUserName = id;
        mMd5Passwd = passwd;
        mListener = l;
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onDeliverCookieValue(response);
        }
    }

    /**
     * The result is the value of the Set-Cookie response header.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        String header = null;
        Map<String, String> headers = networkResponse.headers;
        Set<String> keys = headers.keySet();
        // The header name is matched without regard to case, and the loop stops at the first
        // match.
        for (String key: keys) {
            if (("Set-Cookie").equalsIgnoreCase(key)) {
                header = headers.get(key);
                break;
            }
        }
        // With no Set-Cookie header the login counts as failed, even if the response status was a
        // success.
        return header != null ? Response.success(header, HttpHeaderParser.parseCacheHeaders(networkResponse))
                : Response.<String>error(new VolleyError());
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("gid", mUserName);
        params.put("md5passwd", mMd5Passwd);
        // Sent as "1" on every login; its meaning is decided by the server.
        params.put("save", "1");
        params.put("appkey", mRes.getString(R.string.tv_site_apikey));
        return params;
    }
}
