/*
 * Asks the TV site for a stored resume position for one GTV ID, posting type "load_position" with
 * the ID. parseNetworkResponse reads only the reply's "state": state 1 yields the fixed string
 * "success" for onDeliverTVSiteResume, and anything else becomes a Volley error. The position data
 * in the body is not passed on.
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

import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.constant.ApiType;

public class GetTVSiteResume extends BaseRequest<String> {
    public interface GetTVSiteResumeListener extends Response.ErrorListener {
        public void onDeliverTVSiteResume(String s);
    }

    private GetTVSiteResumeListener mListener;
    private String gtvid;

    public GetTVSiteResume(Context c, String gtvid, GetTVSiteResumeListener l) {
        super(c, ApiType.TVSite, l, R.string.tv_site_gtv_resume);
        this.gtvid = gtvid;
        mListener = l;
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onDeliverTVSiteResume(response);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        String header = null;
        try {
            Log.i("ProgramConv", responseDataToString(networkResponse.data));
            JSONObject json = new JSONObject(responseDataToString(networkResponse.data));
            int state = json.getInt("state");
            Log.i("ProgramConv", "state:" + state);
            // Only state 1 counts as success; e.g. state 0 logs the error and leaves header null.
            if (state == 1) {
                header = "success";
            } else {
                Log.i("ProgramConv", "error:" + json.getString("error"));

                // If "error" is a plain string rather than an object, this throws and is caught
                // below. Either way header stays null and the request fails.
                JSONObject error = json.getJSONObject("error");
                Log.i("ProgramConv", "error:" + error.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSON failure also leaves header null, so a bad body and a non-success state give the
        // same empty VolleyError.
        return header != null ? Response.success(header, HttpHeaderParser.parseCacheHeaders(networkResponse))
                : Response.<String>error(new VolleyError());
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "load_position");
        params.put("gtvid", gtvid);
        return params;
    }
}
