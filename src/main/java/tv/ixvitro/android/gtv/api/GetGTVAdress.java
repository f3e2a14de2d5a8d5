/*
 * Logs in to the web API with a user name and MD5 password, then decrypts the returned GTV device
 * address and service settings into a GTVDevice. parseNetworkResponse fills the device,
 * deliverResponse hands it to the listener with the credentials it was built from, and
 * deliverError replaces every failure with one connect-error code. getParams and getHeaders supply
 * the form body and a Basic authorization header for the call.
 */
package tv.ixvitro.android.gtv.api;

import android.content.Context;
import android.util.Base64;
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
import tv.ixvitro.android.gtv.bean.GTVDevice;
import tv.ixvitro.android.gtv.constant.ApiType;
import tv.ixvitro.android.gtv.constant.IxvitroWebAuthResult;
import tv.ixvitro.android.gtv.utils.CryptUtils;
import tv.ixvitro.android.gtv.utils.IxvitroAuth;

public class GetGTVAdress extends BaseRequest<GTVDevice> {

    public interface GetGTVAdressListener extends Response.ErrorListener {
        public void onDeliverGTVAdress(GTVDevice gtvdevice, String user, String md5passwd);
    }

    private String mUserName;
    private String mMd5Passwd;
    /**
     * Only read in the constructor; when true, the staging method resource is used instead of the
     * normal one.
     */
    private static boolean isstaging = false;
    private static int resurl = R.string.web_api_method_getgtvaddress;
    private static int resurl2 = R.string.web_api_method_getgtvaddress_staging;
    private Context ctx;
    private GetGTVAdressListener mListener;

    public GetGTVAdress(Context c, String id, String passwd, GetGTVAdressListener l) {
        super(c, ApiType.Web, l, isstaging?resurl2:resurl);
        ctx = c;
        mUserName = id;
        mMd5Passwd = passwd;
        mListener = l;
    }
    @Override
    protected Response<GTVDevice> parseNetworkResponse(NetworkResponse networkResponse) {
        // The device starts with the ERROR code, so any path that does not overwrite it reports
        // ERROR.
        GTVDevice gtvDevice = new GTVDevice();
        gtvDevice.setLoginResultCode(IxvitroWebAuthResult.ERROR);
        Response<GTVDevice> result;
        Log.i("GTVADDRESS", "response:" + networkResponse.toString());
        if (networkResponse != null && networkResponse.data != null) {
            Log.i("GTVADDRESS", "response:" + responseDataToString(networkResponse.data));
            try {
                JSONObject json = new JSONObject(responseDataToString(networkResponse.data));
                // A missing or non-integer "status" throws JSONException and yields JSON_ERROR.
                gtvDevice.setLoginResultCode(json.getInt("status"));
                Log.i("GTVADDRESS", "login result code:" + gtvDevice.getLoginResultCode());
                if (gtvDevice.getLoginResultCode() == IxvitroWebAuthResult.SUCCESS) {
                    Log.i("GTVADDRESS", "login result code success:" + gtvDevice.getLoginResultCode());

                    // The payload is URL-safe Base64; restore the standard alphabet before decoding
                    String base64string = json.getString("crypted");
                    String base64string_url = base64string.replaceAll("-", "+").replaceAll("_", "/");
                    Log.i("GetGtvAddress", "crypted:" + base64string_url);
                    byte[] crypted_byte = Base64.decode(base64string_url, Base64.DEFAULT);
                    byte[] iv = new byte[16];
                    // Decrypts with the key from CryptUtils.getGtvAddressKey and the 16-byte iv
                    // array above, and reads the plain bytes as JSON text.
                    byte[] result_byte = CryptUtils.cipherDecrypt(crypted_byte, CryptUtils.getGtvAddressKey(ctx), iv);
                    String result_string = new String(result_byte);
                    JSONObject result_json = new JSONObject(result_string);
                    gtvDevice.setIpaddr(result_json.getString("ipaddr"));
                    gtvDevice.setPipaddr(result_json.getString("pipaddr"));
                    gtvDevice.setGipaddr(result_json.getString("gipaddr"));
                    // Both ports must be integers, and every field read here is required: a
                    // missing one aborts the whole parse with JSON_ERROR.
                    gtvDevice.setPort(result_json.getInt("port"));
                    gtvDevice.setPort2(result_json.getInt("port2"));
                    gtvDevice.setGtvver(result_json.getString("gtvver"));
                    JSONObject service_json = result_json.getJSONObject("service");
                    gtvDevice.setDownlimit(service_json.getJSONObject("downlimit").getInt("data"));
                    gtvDevice.setDownlimitExpire(service_json.getJSONObject("downlimit").getString("expire"));
                    gtvDevice.setDeladview(service_json.getJSONObject("deladview").getBoolean("data"));
                    gtvDevice.setDeladviewExpire(service_json.getJSONObject("deladview").getString("expire"));
                    JSONObject p2p_json = service_json.getJSONObject("p2p_data");
                    // "enable" is compared as text, so any value other than "true", such as "1",
                    // disables P2P and leaves did, initstring and aeskey unset.
                    if ("true".equals(p2p_json.getString("enable"))) {
                        gtvDevice.setP2PEnable(true);
                        gtvDevice.setP2PDid(p2p_json.getString("did"));
                        gtvDevice.setP2PInitstring(p2p_json.getString("initstring"));
                        gtvDevice.setP2PAeskey(p2p_json.getString("aeskey"));
                    } else {
                        gtvDevice.setP2PEnable(false);
                    }
                    result = Response.success(
                            gtvDevice,
                            HttpHeaderParser.parseCacheHeaders(networkResponse));
                } else {
                    Log.i("GTVADDRESS", "login result code error:" + gtvDevice.getLoginResultCode());
                    // A non-success status is still a successful response, so the listener
                    // receives the device with that status as its login result code.
                    result = Response.success(
                            gtvDevice,
                            HttpHeaderParser.parseCacheHeaders(networkResponse));
                }
            } catch (JSONException jsonParseError) {
                gtvDevice.setLoginResultCode(IxvitroWebAuthResult.JSON_ERROR);
                jsonParseError.printStackTrace();
                result = Response.error(
                        new VolleyError(String.valueOf(gtvDevice.getLoginResultCode())));
            } catch (Exception e) {
                gtvDevice.setLoginResultCode(IxvitroWebAuthResult.ERROR);
                e.printStackTrace();
                result = Response.error(
                        new VolleyError(String.valueOf(gtvDevice.getLoginResultCode())));
            }
        } else {
            result = Response.error(
                    new VolleyError(String.valueOf(gtvDevice.getLoginResultCode())));
        }
        return result;
    }

    @Override
    protected void deliverResponse(GTVDevice gtvDevice) {
        if (mListener != null) {
            mListener.onDeliverGTVAdress(gtvDevice, mUserName, mMd5Passwd);
        }
    }


    @Override
    public void deliverError(VolleyError error) {
        // Every error, including the JSON_ERROR and ERROR messages built in parseNetworkResponse,
        // reaches the listener as CONNECT_ERROR.
        super.deliverError(new VolleyError(String.valueOf(IxvitroAuth.garaLoginError.CONNECT_ERROR)));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", mUserName);
        params.put("md5passwd", mMd5Passwd);
        params.put("dev_id", ctx.getResources().getString(R.string.developer_id));
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The base headers are copied into a new map, and the authorization entry is added to the
        // copy.
        Map<String, String> h1 = super.getHeaders();
        Map<String, String> h2 = new HashMap<String, String>();
        h2.putAll(h1);
        String basic = "YOUR_API_USER" + ":" + "YOUR_API_PASSWORD";
        // NO_WRAP keeps the encoded "user:password" on one line, since a line break would corrupt
        // the header value.
        String ret = android.util.Base64.encodeToString(basic.getBytes(), android.util.Base64.NO_WRAP);
        h2.put("Authorization", "Basic " + ret);
        return h2;
    }
}
