package tv.ixvitro.android.gtv.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.constant.ApiType;

public class GTVStreamSess extends BaseRequest<JSONObject> {

    public interface ResponseListener extends Response.ErrorListener {
        public void onDeliverGTVStreamSess(JSONObject jobject);
    }

    /**
     * Session value sent to the base request and echoed back as "gtvsess" when the request fails.
     */
    private String mGtvSession;
    private String mGtvId;
    private ResponseListener mListener;

    public GTVStreamSess(Context c, String host, String gtvsession, String gtvid, ResponseListener l) {
        super(c, ApiType.GTVDevice, host, gtvsession, l, R.string.gtv_api_method_stream);
        mGtvSession = gtvsession;
        mGtvId = gtvid;
        mListener = l;
        // A 5000 ms timeout with zero retries, so a device that does not answer fails after a
        // single attempt.
        setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<JSONObject> result;
        try {
            // The whole body must be one JSON object; the fields are not checked here.
            JSONObject json = new JSONObject(responseDataToString(networkResponse.data));
            result = Response.success(
                    json,
                    HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (JSONException jsonParseError) {
            // A body that is not JSON becomes a Volley error, which ends up in deliverError below.
            result = Response.error(new VolleyError(jsonParseError));
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (mListener != null) {
            mListener.onDeliverGTVStreamSess(response);
        }
    }

    /**
     * Errors reach the listener as status 1, the success status, with the current session, so the
     * session is kept; a start then finds no program and the page is told the movie finished.
     */
    @Override
    public void deliverError(VolleyError error) {
        JSONObject jobject = new JSONObject();
        try {
            jobject.put("status", 1);
            jobject.put("gtvsess", mGtvSession);
            // The VolleyError itself is dropped, so the caller cannot tell this object from a real
            // reply.
            mListener.onDeliverGTVStreamSess(jobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        // The session is not added here; only the device ID is sent as a form parameter.
        params.put("gtvid", mGtvId);
        return params;
    }
}
