/*
 * Sends a login request with the user id and MD5 password to the device's auth method and turns
 * the JSON reply into a GTVSession. Missing keys get defaults instead of failing: a missing
 * version or session becomes null, a missing status becomes ERROR_PARAM, and a missing login
 * becomes FAILED. Only unparseable JSON or a wrong value type becomes an error. Errors go to the
 * ErrorListener together with the host, the credentials and the error count plus one. Without that
 * listener, Request.deliverError passes them to the ResponseListener's onErrorResponse.
 */
package tv.ixvitro.android.gtv.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.bean.GTVSession;
import tv.ixvitro.android.gtv.constant.ApiType;
import tv.ixvitro.android.gtv.constant.GTVAuthResult;
import tv.ixvitro.android.gtv.constant.GTVAuthStatus;

public class GTVAuth extends BaseRequest<GTVSession> {

    private String mUserName;
    private String mMd5Passwd;
    private ResponseListener mListener;
    private ErrorListener mEListener;
    /**
     * Count of earlier failed attempts supplied by the caller; deliverError reports it plus one.
     */
    private int  mErrorCnt;
    private String mhost;

    public GTVAuth(Context context, String host, String userName, String md5Passwd,
            int error_count, ResponseListener listener, ErrorListener elistener) {
        // The response listener also serves as the Volley error listener, because ResponseListener
        // extends Response.ErrorListener.
        super(context, ApiType.GTVDevice, host, listener, R.string.gtv_api_method_auth);
        mUserName = userName;
        mMd5Passwd = md5Passwd;
        mErrorCnt = error_count;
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
        try {
            String jsonString = responseDataToString(response.data);
            JSONObject obj = new JSONObject(jsonString);

            GTVSession session = new GTVSession();
            session.version    = obj.has("version")    ? obj.getString("version") : null;
            session.status     = obj.has("status")?    obj.getInt("status")       : GTVAuthStatus.ERROR_PARAM;
            session.login      = obj.has("login")?     obj.getInt("login")        : GTVAuthResult.FAILED;
            session.gtvSession = obj.has("gtvsession") ? obj.getString("gtvsession") : null;

            return Response.success(session, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            // A JSON parse failure, or a status or login that is not an integer, becomes a Volley
            // error and reaches deliverError.
            return Response.error(new VolleyError(e));
        }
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
        	// Example: built with error_count 2, the listener is told 3.
        	mEListener.onErrorGTVSession(error, mhost, mUserName, mMd5Passwd, mErrorCnt+1);
        } else {
        	super.deliverError(error);
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes these form fields into the POST body.
        Map<String, String> params = new HashMap<String, String>();
        params.put("type",     "login");
        params.put("loginid",  mUserName);
        params.put("md5pswd",  mMd5Passwd);
        return params;
    }
}
