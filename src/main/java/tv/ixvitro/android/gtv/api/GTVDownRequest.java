/*
 * Posts a download request for one gtvid, with a caller-supplied request value, to the device's
 * download method and passes the parsed JSON reply to the ResponseListener. When an ErrorListener
 * is given, it receives only the gtvid and the VolleyError is dropped. Without one,
 * Request.deliverError passes the error to the ResponseListener's onErrorResponse.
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

import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.constant.ApiType;

public class GTVDownRequest extends BaseRequest<JSONObject> {

	/**
	 * Value of the request form field, sent as given.
	 */
	private String request;
	private String gtvid;
	private ResponseListener mListener;
	private ErrorListener mEListener;
	public interface ResponseListener extends Response.ErrorListener {
        public void onDeliverDownRequest(JSONObject json);
    }

	public interface ErrorListener extends Response.ErrorListener {
        public void onErrorDownRequest(String gtvid);
    }

	public GTVDownRequest(Context context, String endPoint, String gtvSession, String gtvid, String request,
                            ResponseListener listener, ErrorListener elistener) {
		super(context, ApiType.GTVDevice, endPoint, gtvSession, listener, R.string.gtv_api_method_download);
        mListener = listener;
        mEListener = elistener;
        this.gtvid = gtvid;
        this.request = request;
	}

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = responseDataToString(response.data);
            JSONObject obj = new JSONObject(jsonString);

            return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // A reply that is not a JSON object becomes an error that ends up in deliverError.
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        if (mListener != null) {
            mListener.onDeliverDownRequest(json);
        }
    }

    @Override
    public void deliverError(VolleyError e) {
    	if (mEListener != null) {
        	// The listener learns which programme failed but not why.
        	mEListener.onErrorDownRequest(gtvid);
        } else {
        	super.deliverError(e);
        }
    }

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
	    Map<String, String> params = new HashMap<String, String>();
	    // gtvid and request are the only body fields; the session travels in the URL.
	    params.put("gtvid",    gtvid);
	    params.put("request",  request);
	    return params;
	}
}
