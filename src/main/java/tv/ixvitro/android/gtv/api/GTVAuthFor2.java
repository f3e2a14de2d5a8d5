/*
 * Sends the same login form as GTVAuth to the version-2 auth method, but reads the reply by
 * splitting the text instead of parsing it as JSON. Quotes and braces are stripped, the rest is
 * split on commas, and each part is split on colons. Recognised keys fill a GTVSession; unknown
 * keys are ignored, and fields not found keep whatever GTVSession starts with. Parsing never
 * produces an error response, and null response data delivers a null session. Errors go to the
 * ErrorListener with a fixed count of 100, or otherwise to the ResponseListener.
 */
package tv.ixvitro.android.gtv.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.bean.GTVSession;
import tv.ixvitro.android.gtv.constant.ApiType;

public class GTVAuthFor2 extends BaseRequest<GTVSession> {

    private String mUserName;
    private String mMd5Passwd;
    private ResponseListener mListener;
    private ErrorListener mEListener;
    private String mhost;

    public GTVAuthFor2(Context context, String host, String userName, String md5Passwd,
            ResponseListener listener, ErrorListener elistener) {
        super(context, ApiType.GTVDevice, host, listener, R.string.gtv_api_method_auth_V2);
        mUserName = userName;
        mMd5Passwd = md5Passwd;
        mListener = listener;
        mEListener = elistener;
        mhost = host;
    }

    public interface ResponseListener extends Response.ErrorListener {
        public void onDeliverGTVSession(GTVSession session);
    }

    public interface ErrorListener extends Response.ErrorListener {
        public void onErrorGTVSession(VolleyError error, String host, String username, String user_passwd, int errcnt);
    }

    @Override
    protected Response<GTVSession> parseNetworkResponse(NetworkResponse response) {
        GTVSession session = null;
        if ((response != null) && (response.data != null)){
	        // Decodes with the platform default charset, which is UTF-8 on Android, instead of the
	        // UTF-8 helper.
	        String json_str = new String(response.data);
	        // Example: {"status":0,"login":1,"gtvsession":"abc"} becomes status:0, login:1 and
	        // gtvsession:abc. A value containing a comma or colon is cut there; a part like a:b:c
	        // keeps only b. Whitespace is not trimmed, so a key written as " login" matches
	        // nothing.
	        String[] result = json_str.replaceAll("\"", "").replace("{","").replace("}","").split(",");
	        session = new GTVSession();
	        // Each key/value pair is written to the log and sets the session field of that name; a
	        // part with no value (as in an empty object) is skipped.
	        for(int i=0; i < result.length; i++){
	        	String[] resultpair = result[i].split(":");
	        	if (resultpair.length < 2) {
	        		continue;
	        	}
	        	Log.i("Auth", "v2 auth:" + resultpair[0] + "=" + resultpair[1]);
	        	if ("status".equals(resultpair[0])) {
	        		// A non-numeric status becomes -1 and a non-numeric login becomes SUCCESS,
	        		// through the BaseRequest helpers.
	        		session.status = parseInt(resultpair[1]);
	        	} else if ("login".equals(resultpair[0])) {
	        		session.login = parseLoginStatus(resultpair[1]);
	        	} else if ("gtvsession".equals(resultpair[0])) {
	        		session.gtvSession = resultpair[1];
	        	} else if ("version".equals(resultpair[0])) {
	        		session.version = resultpair[1];
	        	}
	        }
        }
        return Response.success(session, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(GTVSession response) {
        if (mListener != null) {
            mListener.onDeliverGTVSession(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
    	if (mEListener != null) {
        	// The count passed on is always 100 here, unlike GTVAuth, which reports its own count
        	// plus one.
        	mEListener.onErrorGTVSession(error, mhost, mUserName, mMd5Passwd, 100);
        } else {
        	super.deliverError(error);
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Same form fields as GTVAuth: type login, the login id and the MD5 password.
        Map<String, String> params = new HashMap<String, String>();
        params.put("type",     "login");
        params.put("loginid",  mUserName);
        params.put("md5pswd",  mMd5Passwd);
        return params;
    }
}
