/*
 * Posts a delete action for one gtvid to the device's convert method, with the session id in the
 * URL, and hands the raw JSON reply to the listener. A reply that is not a JSON object becomes a
 * Volley error. Because no separate error listener is kept, that error reaches the listener's
 * onErrorResponse.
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

public class GTVConvDel extends BaseRequest<JSONObject> {

	/**
	 * Programme id sent as the gtvid form field.
	 */
	private String gtvid;
	private ResponseListener mListener;
	public interface ResponseListener extends Response.ErrorListener {
        public void onDeliverConvList(JSONObject json);
    }
	    
	public GTVConvDel(Context context, String endPoint, String gtvSession, String gtvid,
										ResponseListener listener) {
		// listener serves as both the success listener and the Volley error listener.
		super(context, ApiType.GTVDevice, endPoint, gtvSession, listener, R.string.gtv_api_method_convert);
        mListener = listener;
        this.gtvid = gtvid;
	}
	    
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
            String jsonString = responseDataToString(response.data);
            JSONObject obj = new JSONObject(jsonString);

	        return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
		} catch (JSONException e) {
			return Response.error(new VolleyError(e));
		}
	}
	    
	@Override
	protected void deliverResponse(JSONObject json) {
		if (mListener != null) {
			mListener.onDeliverConvList(json);
		}
	}
	    
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
	    // These three fields make up the whole body; the session is already in the URL query.
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("gtvid",    gtvid);
	    params.put("type",     "download");
	    params.put("action",   "delete");
	    return params;
	}
	    
}
