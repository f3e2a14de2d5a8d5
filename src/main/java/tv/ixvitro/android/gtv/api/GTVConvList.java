/*
 * Asks the device's search method for results, with convert set to 1 and at most
 * GTVConvListResult.MAX_RESULT_ROW rows. The JSON reply is wrapped in a GTVProgramConv and sent to
 * onDeliverConvList. Any exception while decoding or building the object, not only a JSON error,
 * becomes a Volley error that reaches the listener's onErrorResponse.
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

import org.json.JSONObject;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.bean.GTVProgramConv;
import tv.ixvitro.android.gtv.constant.ApiType;
import tv.ixvitro.android.gtv.constant.GTVConvListResult;

public class GTVConvList extends BaseRequest<GTVProgramConv> {
    private ResponseListener mListener;
    public interface ResponseListener extends Response.ErrorListener {
        public void onDeliverConvList(GTVProgramConv json);
    }

    public GTVConvList(Context context, String endPoint, String gtvSession,
										ResponseListener listener) {
        super(context, ApiType.GTVDevice, endPoint, gtvSession, listener, R.string.gtv_api_method_search);
        mListener = listener;

    }

    @Override
    protected Response<GTVProgramConv> parseNetworkResponse(NetworkResponse response) {
    	try {
    		// Logs the full reply text; the bytes are then decoded a second time for parsing.
    		Log.i("GTVList", responseDataToString(response.data));
            String jsonString = responseDataToString(response.data);
            JSONObject obj = new JSONObject(jsonString);
            // GTVProgramConv builds itself from the object, and the catch below also covers any
            // exception it throws.
            GTVProgramConv index = new GTVProgramConv(obj);

	        return Response.success(index, HttpHeaderParser.parseCacheHeaders(response));
    	} catch (Exception e) {
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(GTVProgramConv json) {
        if (mListener != null) {
            mListener.onDeliverConvList(json);
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("convert",  "1");
        // The row limit is sent as its decimal text.
        params.put("n",        String.valueOf(GTVConvListResult.MAX_RESULT_ROW));
        return params;
    }

}
