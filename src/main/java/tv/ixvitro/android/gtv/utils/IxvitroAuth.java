/*
 * Drives sign-in and reachability for a remote device. A web lookup by user name and hashed
 * password returns the device's addresses. HTTP probes then choose a local or global address,
 * falling back to a P2P tunnel, and a session request is sent to the chosen host. Volley
 * callbacks, AsyncTask probes and a Handler all update the shared login status, connection status
 * and location fields, and changes are reported through AuthListener. getGTVAddress must succeed
 * before any location check, because checkIxvitroLocation needs a device and LOGIN_SUCCESS.
 */
package tv.ixvitro.android.gtv.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenbevel.p2p.P2PTunnelAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventListener;
import java.util.HashMap;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.Service.P2PService;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.api.GTVAuth;
import tv.ixvitro.android.gtv.api.GTVAuthFor2;
import tv.ixvitro.android.gtv.api.GetGTVAdress;
import tv.ixvitro.android.gtv.bean.GTVDevice;
import tv.ixvitro.android.gtv.bean.GTVSession;
import tv.ixvitro.android.gtv.constant.GTVAuthResult;
import tv.ixvitro.android.gtv.constant.GTVDeviceType;
import tv.ixvitro.android.gtv.constant.IxvitroWebAuthResult;

public class IxvitroAuth implements GetGTVAdress.GetGTVAdressListener, GTVAuth.ResponseListener, GTVAuth.ErrorListener, GTVAuthFor2.ResponseListener,GTVAuthFor2.ErrorListener {
	/**
	 * Shared by every instance and created lazily on the first request; onDestroy drops it so the
	 * next request builds a new queue.
	 */
	private static RequestQueue sRequestQueue;
	public enum garaLoginError {
		CONNECT_ERROR,NO_ID_OR_PASSWORD,ID_ERROR,PASSWORD_ERROR,IPADDRESS_ERROR,REGISTKEY_ERROR,INVALID_USER,UNKNOWN_ERROR
	}
	public enum garaLoginStatus {
		NOT_LOGIN,LOGIN_CHECKING,LOGIN_SUCCESS,LOGIN_FAIL
	}
	public enum garaGtvLocation {
		NONE,LOCAL,GLOBAL,P2P
	}
	public enum garaConnectionStatus {
		/**
		 * Probing moves from NOT_CONNECTED to CONNECT_CHECKING_1ST, then to CONNECT_CHECKING_2ND
		 * after one failed probe, and ends in CONNECTED_SUCCESS or back in NOT_CONNECTED;
		 * IP_CHECKING marks an address lookup started by networkChange.
		 */
		NOT_CONNECTED,IP_CHECKING,CONNECT_CHECKING_1ST,CONNECT_CHECKING_2ND,CONNECTED_SUCCESS,
	}
	public interface AuthListener extends EventListener {
		void connectionError();
		void connectionSuccess();
		void loginError();
		void loginSuccess();
	}
	private MainActivity mActivity;
	private AuthListener authlistener;
	
	private GTVDevice sGtvDevice;
	private GTVSession sGtvSession;

	private garaLoginStatus loginStatus;
	private garaLoginError loginError;
	private garaConnectionStatus _connectstatus;
	/**
	 * Bit 2 is set by networkChange and read by onDeliverGTVAdress; setWorkingBit replaces every
	 * bit at once.
	 */
	private int garaWorkingBit;
	
	private boolean isOnline;
	/**
	 * Holds a ConnectivityManager type and stays 0 when no network is active at construction; 0
	 * equals TYPE_MOBILE, so a location check made before networkChange records a real type skips
	 * the local probe.
	 */
	private int networkType;
	
	private garaGtvLocation myLocation;
	
	public IxvitroAuth(MainActivity ma,AuthListener listener) {
		mActivity = ma;
		loginStatus = garaLoginStatus.NOT_LOGIN;
		authlistener = listener;
		_connectstatus = garaConnectionStatus.NOT_CONNECTED;
		myLocation = garaGtvLocation.NONE;
		ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(mActivity.CONNECTIVITY_SERVICE);
		
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if ( ni != null ) {
			isOnline = cm.getActiveNetworkInfo().isConnected();
			networkType = ni.getType();
		} else {
			isOnline = false;
		}

	}
	
	public void onDestroy() {
        if (sRequestQueue != null) {
            // Cancels requests tagged with this object, then drops the shared queue so later
            // requests create a fresh one.
            sRequestQueue.cancelAll(this);
            sRequestQueue = null;
        }
	}
	
	public String getCurrentGtvHost() {
		return getCurrentGtvHost(myLocation);
	}
	
	/**
	 * LOCAL gives the private address with no port, GLOBAL gives the global address plus port, and
	 * P2P gives the loopback end of the tunnel; NONE gives an empty string, which
	 * connectToGtvDevice treats as having no host yet.
	 */
	private String getCurrentGtvHost(garaGtvLocation location) {
		String result="";
		if (location==garaGtvLocation.LOCAL) {
			result = sGtvDevice.getPipaddr();
		} else if (location ==garaGtvLocation.GLOBAL) {
			result = sGtvDevice.getGipaddr() + ":" + sGtvDevice.getPort();
		} else if (location ==garaGtvLocation.P2P) {
			result = "127.0.0.1:" + P2PTunnelAgent.P2P_LOCAL_PORT;
		}
		return result;
	}
	/**
	 * Same mapping as getCurrentGtvHost, but GLOBAL uses the second port; P2P and NONE both yield
	 * an empty string.
	 */
	public String getCurrentGtvRTMPHost() {
		if (myLocation==garaGtvLocation.LOCAL) {
			return sGtvDevice.getPipaddr();
		} else if (myLocation ==garaGtvLocation.GLOBAL) {
			return sGtvDevice.getGipaddr() + ":" + sGtvDevice.getPort2();
		}
		return "";
	}
	
	public garaConnectionStatus get_connectstatus() {
		return _connectstatus;
	}
	
	public garaGtvLocation getGtvLocation() {
		return myLocation;
	}
	public garaLoginStatus getLoginStatus() {
		return loginStatus;
	}
	public garaLoginError getLoginError() {
		return loginError;
	}
	
	/**
	 * Returns an empty string rather than null when there is no session or no token.
	 */
	public String getGtvSession () {
		String gtvSession="";
		if ( sGtvSession == null || sGtvSession.gtvSession == null ) {
		} else {
			Log.i("GTVSESS", "get:"+sGtvSession.gtvSession);
			gtvSession = sGtvSession.gtvSession;
		}
		return gtvSession;
	}

	public double getVersion() {
		if ( sGtvSession == null )
			return 0;
		return sGtvSession.getVersion();
	}
	
	public int getDownLimit() {
		if ( sGtvDevice == null )
			return GTVDevice.DEFALUT_DOWN_LIMIT;
		return sGtvDevice.getDownlimit();
	}
	public String getGtvver() {
		if ( sGtvDevice == null ) {
			return AppSettings.getIxvitroDev(mActivity);
		}
		return sGtvDevice.getGtvver();
	}
	/**
	 * Slot 0 is always loopback; slots 1 and 2 hold the global and private addresses and stay null
	 * until a device is known.
	 */
	public String[] getAllowHosts() {
		String[] result = new String[3];
		result[0] = "127.0.0.1";
		if (sGtvDevice != null) {
			result[1] = sGtvDevice.getGipaddr();
			result[2] = sGtvDevice.getPipaddr();
		}
		
		return result;
	}
	public void setGtvSession(String _gtvsession) {
		if ( sGtvSession != null ) {
			sGtvSession.gtvSession = _gtvsession;
		}
	}

	/**
	 * Any status other than CONNECTED_SUCCESS clears the location, so starting a new probe round
	 * forgets the old host; connectionSuccess fires only when a session already exists, and
	 * connectionError only for NOT_CONNECTED.
	 */
	private void set_connectstatus(garaConnectionStatus status) {
		if ( status == garaConnectionStatus.CONNECTED_SUCCESS) {
			if ( sGtvSession != null ) {
				authlistener.connectionSuccess();
			}
		} else {
			myLocation = garaGtvLocation.NONE;
			if ( status == garaConnectionStatus.NOT_CONNECTED ) {
				authlistener.connectionError();
			}
		}
		_connectstatus = status;
		Log.i("CONNECT", "status:"+_connectstatus+",Location:"+myLocation);	
	}
	/**
	 * Every login failure path goes through here, so the status, the error and the listener call
	 * stay in step.
	 */
	private void setLoginErrorStatus(garaLoginError error) {
		loginStatus = garaLoginStatus.LOGIN_FAIL;
		setLoginError(error);
		authlistener.loginError();
	}
	private void setLoginError(garaLoginError loginError) {
		this.loginError = loginError;
	}
	
	/**
	 * Entering a real location also marks the connection successful; set_connectstatus with
	 * CONNECTED_SUCCESS leaves myLocation alone, so the assignment after it sticks.
	 */
	private void setMyLocation(garaGtvLocation location) {
        if ( location !=garaGtvLocation.NONE && _connectstatus != garaConnectionStatus.CONNECTED_SUCCESS ) {
        	set_connectstatus(garaConnectionStatus.CONNECTED_SUCCESS);
        }
        myLocation = location;
	}
	
	/**
	 * Only a P2P connection has something to tear down here: the tunnel service is told to stop.
	 */
	public void setOffline() {
		isOnline = false;
		if ( myLocation == garaGtvLocation.P2P ) {
			mActivity.P2PServiceMsgSend(Message.obtain(null, P2PService.MSG_ID_STOP_P2P_SERVICE, 0, 0));
		}
	}
	/**
	 * Reopens the tunnel when the last location was P2P; other locations wait for networkChange to
	 * probe again.
	 */
	public void setOnline() {
		isOnline = true;
		if ( myLocation == garaGtvLocation.P2P ) {
			checkP2PConnection();
		}
		
	}
	
	public void setWorkingBit(int bit) {
		garaWorkingBit = bit;
	}
	
	public boolean isAdViewDel() {
		return sGtvDevice != null && sGtvDevice.getDeladview();
	}	
	public boolean isP2P() {
		return sGtvDevice != null && sGtvDevice.getP2PEable();
	}	
	public boolean isOnline() {
		Log.i("CONNECT","return isOnline:"+isOnline+"("+myLocation+")");
		return isOnline;
	}
	public boolean isLogedin() {
		return sGtvSession != null && sGtvSession.login == GTVAuthResult.SUCCESS;
	}
	
	/**
	 * Global is tested before private, so if both device addresses are equal the result is GLOBAL.
	 */
	public garaGtvLocation isGtvAddress(String address) {
		if ( address != null ) {
			if ( address.equals(sGtvDevice.getGipaddr()) ) {
				return garaGtvLocation.GLOBAL;
			} else if ( address.equals(sGtvDevice.getPipaddr()) ) {
				return garaGtvLocation.LOCAL;
			} else if ( address.equals("127.0.0.1") ) {
				return garaGtvLocation.P2P;
			}
		}
		return garaGtvLocation.NONE;
	}
	
	public void networkChange(NetworkInfo ni) {
		Log.i("LIFECYCLE","IxvitroAuth class on networkchange");
		// bit 2: network changed
		garaWorkingBit = garaWorkingBit | 2;
		// A null or disconnected NetworkInfo counts as going offline.
		if (ni == null || !ni.isConnected()) {
			setOffline();
		} else {
			Log.i("CONNECT","ni:"+ni.toString());
			isOnline = true;
			networkType = ni.getType();
			// With a known device the addresses are probed again; without one, the address lookup
			// runs first, and its callback can continue to the probe because bit 2 is now set.
			if ( sGtvDevice != null ) {
				checkIxvitroLocation();
			} else {
				Log.i("CONNECT","get address");
	        	set_connectstatus(garaConnectionStatus.IP_CHECKING);
				mActivity.getGTVAddress();
			}
			
		}
		Log.i("CONNECT","network:"+ isOnline);
	}
	
	/**
	 * Empty credentials or no network fail at once; otherwise the lookup is queued and answered by
	 * onDeliverGTVAdress or onErrorResponse.
	 */
	public void getGTVAddress(String userName, String md5Passwd) {
		Log.i("CONNECT", "name:"+userName);
		loginStatus = garaLoginStatus.LOGIN_CHECKING;
		if ( StringUtils.isEmpty(userName) || StringUtils.isEmpty(md5Passwd) ) {
			setLoginErrorStatus(garaLoginError.NO_ID_OR_PASSWORD);
			return;
		}
		if ( !isOnline() ) {
            Toast.makeText(mActivity, R.string.msg_cannot_connect, Toast.LENGTH_LONG).show();
			setLoginErrorStatus(garaLoginError.CONNECT_ERROR);
		} else {
	        if (sRequestQueue == null) {
	            sRequestQueue = Volley.newRequestQueue(mActivity);
	        }
	        sRequestQueue.add(new GetGTVAdress(mActivity, userName, md5Passwd, this));
		}
	}
	/**
	 * Clears the connection state first, then reads the error message as a result code: a message
	 * holding the WRONG_ID code gives ID_ERROR, while a null or non-numeric message leaves -1 and
	 * ends in CONNECT_ERROR.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
    	set_connectstatus(garaConnectionStatus.NOT_CONNECTED);
    	int errono = -1;
    	try {
    		errono = Integer.parseInt(error.getMessage());
    	} catch(Exception e) {
    		Log.i("onErrorResponse","empty");
    	}
		Log.i("GTVADDRESS", "error:"+error);
		switch ( errono ) {
			case IxvitroWebAuthResult.WRONG_ID:
				setLoginErrorStatus(garaLoginError.ID_ERROR);
				break;
			case IxvitroWebAuthResult.WRONG_PASSWD:
				setLoginErrorStatus(garaLoginError.PASSWORD_ERROR);
				break;
			case IxvitroWebAuthResult.USER_INVALID:
				setLoginErrorStatus(garaLoginError.INVALID_USER);
				break;
			default:
				setLoginErrorStatus(garaLoginError.CONNECT_ERROR);
				break;
		}		
		
        Toast.makeText(mActivity, R.string.msg_cannot_connect, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * On SUCCESS the credentials and device version are saved so connectToGtvDevice() can reuse
	 * them later; codes at or above ERROR map to specific login errors with UNKNOWN_ERROR as the
	 * fallback, and any other code is also UNKNOWN_ERROR.
	 */
	@Override
	public void onDeliverGTVAdress(GTVDevice gtvDevice, String userName, String md5Passwd) {
		sGtvDevice = gtvDevice;
		Log.i("CONNECT","get device:"+sGtvDevice);
		if (sGtvDevice.getLoginResultCode() == IxvitroWebAuthResult.SUCCESS) {
			Log.i("CONNECT","get gtv address success");
			loginStatus = garaLoginStatus.LOGIN_SUCCESS;
			authlistener.loginSuccess();
			AppSettings.setIxvitroId(mActivity, userName);
			AppSettings.setIxvitroMd5Passwd(mActivity, md5Passwd);
			AppSettings.setIxvitroDev(mActivity, sGtvDevice.getGtvver());
			
			// A probe is started from here only after a network change, and only for devices whose
			// API version is above 0.
			if ((garaWorkingBit & 2)==2 ) {
				Log.i("CONNECT","next get location:"+sGtvDevice.getGtvver());
				if ( AppSettings.getApiVer(sGtvDevice.getGtvver())>0 ) {
					checkIxvitroLocation();
				}
			}
		} else if (sGtvDevice.getLoginResultCode() >= IxvitroWebAuthResult.ERROR) {
			Log.i("CONNECT","ixvitro web auth result error");
			int loginStatusCode = sGtvDevice.getLoginResultCode();
			garaLoginError error = garaLoginError.UNKNOWN_ERROR;
			switch (loginStatusCode) {
			case IxvitroWebAuthResult.WRONG_ID:
				error = garaLoginError.ID_ERROR;
				break;
			case IxvitroWebAuthResult.WRONG_PASSWD:
				error = garaLoginError.PASSWORD_ERROR;
				break;
			case IxvitroWebAuthResult.USER_INVALID:
				error = garaLoginError.INVALID_USER;
				break;
			default:
				break;
			}
			setLoginErrorStatus(error);
			Toast.makeText(mActivity, R.string.msg_title_login_error, Toast.LENGTH_LONG).show();
		} else {
			Log.i("CONNECT","get gtv address false");
			setLoginErrorStatus(garaLoginError.UNKNOWN_ERROR);
		}
        
	}

    /**
     * Runs one probe round and returns early when offline, when a round is in progress, without a
     * device or before a successful login. On non-mobile networks the local and global probes run
     * side by side from CONNECT_CHECKING_1ST, so both must fail before P2P is tried; on mobile or
     * WiMAX only the global probe runs, starting in 2ND, so one failure is enough.
     */
    private void checkIxvitroLocation() {
    	if ( !isOnline() ) {
    		return;
    	}
    	if ( _connectstatus == garaConnectionStatus.CONNECT_CHECKING_1ST ||
        		_connectstatus == garaConnectionStatus.CONNECT_CHECKING_2ND ) {
    		return;
    	}
    	if ( sGtvDevice == null ) {
    		return;
    	}
    	if (loginStatus != garaLoginStatus.LOGIN_SUCCESS) {
    		return;
    	}
    	
    	// This also resets the location to NONE, so the public getCurrentGtvHost returns an empty
    	// host until a probe succeeds.
    	set_connectstatus(garaConnectionStatus.CONNECT_CHECKING_1ST);
		
		// on mobile networks the local address is not tried
		if (networkType == ConnectivityManager.TYPE_MOBILE || networkType == ConnectivityManager.TYPE_WIMAX ) {
			set_connectstatus(garaConnectionStatus.CONNECT_CHECKING_2ND);
		} else {
			checkGtvAlival(garaGtvLocation.LOCAL);
		}
		checkGtvAlival(garaGtvLocation.GLOBAL);
    }
    
    private void checkGtvAlival(garaGtvLocation location) {
		String gtvurl = String.format("http://%s/check.ixvitro?%s", getCurrentGtvHost(location),(location==garaGtvLocation.LOCAL?"local":"global"));
		Log.i("CONNECT","gtvurl:"+gtvurl);
		try {
			// The thread-pool executor lets the local and global probes run at the same time
			// instead of one after the other.
			URL url = new URL(gtvurl); 
			(new HttpGetTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
		} catch(MalformedURLException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Runs on the looper of the thread that created this object, so failures from background
     * probes are handled there one at a time: the first moves 1ST to 2ND, and a failure seen in
     * 2ND starts the P2P attempt. Failures in any other status are ignored.
     */
    final class HTTPResultErrorHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		if ( get_connectstatus() == garaConnectionStatus.CONNECT_CHECKING_1ST ) {
    			Log.i("CONNECT","error connect gtv 1st");
    			set_connectstatus(garaConnectionStatus.CONNECT_CHECKING_2ND);
    		} else if ( get_connectstatus() == garaConnectionStatus.CONNECT_CHECKING_2ND ) {
    			Log.i("CONNECT","error connect gtv 2nd");
    			checkP2PConnection();
    		}
    	}
    }
    HTTPResultErrorHandler hrehandler = new HTTPResultErrorHandler();
    class HttpGetTask extends AsyncTask<URL, Void, String> {
    	/**
    	 * The probe is skipped when another probe has already connected; the connect timeout is
    	 * 10000 ms, i.e. 10 seconds, and a non-200 code or an IOException counts as one probe
    	 * failure.
    	 */
    	@Override 
    	protected String doInBackground(URL... url) {
			Log.i("CONNECT","return connect check."+String.valueOf(_connectstatus));	
			if ( _connectstatus != garaConnectionStatus.CONNECTED_SUCCESS ) {
	    		try {
	    			HttpURLConnection urlConnection = (HttpURLConnection)url[0].openConnection();
	    			urlConnection.setConnectTimeout(10000);
	    			Log.i("CONNECT","conect status:"+urlConnection.getResponseCode());
	    			Log.i("CONNECT", urlConnection.toString());	
					if ( urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
						// Once connected, a LOCAL location is never overwritten, but GLOBAL can be
						// replaced by a later reply; a 200 reply also stops any P2P tunnel.
						if ( _connectstatus != garaConnectionStatus.CONNECTED_SUCCESS 
								|| myLocation != garaGtvLocation.LOCAL ) {
							mActivity.P2PServiceMsgSend(Message.obtain(null, P2PService.MSG_ID_STOP_P2P_SERVICE, 0, 0));
							Log.i("CONNECT", url[0].getQuery());
							if ("local".equals(url[0].getQuery())) {
								setMyLocation(garaGtvLocation.LOCAL);
							} else {
								setMyLocation(garaGtvLocation.GLOBAL);
							}
							// A session is requested only when none exists yet, so a second
							// successful probe does not log in twice.
							if ( sGtvSession == null ) {
								Log.i("CONNECT","next get gtvsession");
								connectToGtvDevice();
							}
						}
					} else {
						Log.i("CONNECT","connect error. not 200");
						hrehandler.sendEmptyMessage(0);
					}
					urlConnection.disconnect();
	    		} catch (IOException e) {
	    			Log.i("CONNECT","connect error. exception."+get_connectstatus()+":"+url[0].getQuery());
	    			hrehandler.sendEmptyMessage(0);
	    		}
			}
    		return null;
    	}
    }
	/**
	 * With P2P allowed, starts the tunnel service and passes the device id, init string and AES
	 * key in a map; resultP2PConnection takes the outcome. Without P2P the round ends as
	 * NOT_CONNECTED.
	 */
	public void checkP2PConnection() {
		if (sGtvDevice.getP2PEable()){
			Log.i("P2PServer", "do p2p connection");
			mActivity.startP2PService();
			HashMap map = new HashMap<String, String>();
			map.put( "did", sGtvDevice.getP2PDid() );
			map.put( "initstring", sGtvDevice.getP2PInitstring() );
			map.put( "aeskey", sGtvDevice.getP2PAeskey() );
			
			Message msg = Message.obtain(null,P2PService.MSG_ID_START_P2P_SERVICE,0,0,map);
			mActivity.P2PServiceMsgSend(msg);
		} else {
			set_connectstatus(garaConnectionStatus.NOT_CONNECTED);
            Toast.makeText(mActivity,R.string.msg_cannot_connect, Toast.LENGTH_LONG).show();
		}
	}
	public void resultP2PConnection(boolean result) {
		if ( result ) {
	    	setMyLocation(garaGtvLocation.P2P);
	    	connectToGtvDevice();
		} else {
			set_connectstatus(garaConnectionStatus.NOT_CONNECTED);
            Toast.makeText(mActivity,R.string.msg_cannot_connect, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Reuses the credentials saved by onDeliverGTVAdress and starts with an error count of 0; if
	 * either credential is missing, nothing is sent.
	 */
	public void connectToGtvDevice() {
		String	userName = AppSettings.getIxvitroId(mActivity);
		String 	md5Passwd = AppSettings.getIxvitroMd5Passwd(mActivity);
		if (userName != null && md5Passwd != null){
			connectToGtvDevice(userName,md5Passwd,0);
		} 		
	}
	/**
	 * Nothing is queued when the location is NONE, since the host is then empty. Devices with API
	 * version 3 get GTVAuth, which carries the retry count; all others get GTVAuthFor2 without it.
	 */
	public void connectToGtvDevice(String userName, String md5Passwd,int errorCnt) {
		if ( !isOnline() ) {
            Toast.makeText(mActivity, R.string.msg_cannot_connect, Toast.LENGTH_LONG).show();
		} else {
	        if (sRequestQueue == null) {
	            sRequestQueue = Volley.newRequestQueue(mActivity);
	        }
	        String currentHost = getCurrentGtvHost();
	        Log.i("CONNECT", "connectToGtvDevice("+currentHost+"):"+userName);
	        if ( !currentHost.equals("")) {
		        if (AppSettings.getApiVer(sGtvDevice.getGtvver())==3) {
		        	sRequestQueue.add(new GTVAuth(mActivity, currentHost, userName, md5Passwd,errorCnt,
		        		this, this));
		        } else {
		        	sRequestQueue.add(new GTVAuthFor2(mActivity, currentHost, userName, md5Passwd,
		        		this, this));
		        }
	        }
		}
	}
	/**
	 * Stores the session and reports success or failure from its login code. A device older than
	 * the CRTMP server version turns a flash video setting of "true" into "false" and sets the
	 * video warning.
	 */
	@Override
	public void onDeliverGTVSession(GTVSession gtvSession) {
		sGtvSession = gtvSession;
		if (sGtvSession.login == GTVAuthResult.SUCCESS) {
			authlistener.loginSuccess();
		} else {
			Log.i("LOGIN","gtv login fail");
			authlistener.loginError();
		}
		if (sGtvSession.getVersion() < GTVDeviceType.CRTMP_SERVER_VERSION ) {
			if ( "true".equals(AppSettings.getFlashVideo(mActivity)) ) {
				AppSettings.setFlashVideo(mActivity,"false");
				AppSettings.setVideoWorning(mActivity, "true");
			}
		}
		
	}

	/**
	 * Gives up with a login error once the count exceeds 5; otherwise it waits errorCnt seconds on
	 * the calling thread (3 gives 3000 ms) and sends again with the same count.
	 */
	@Override
	public void onErrorGTVSession(VolleyError error,String host, String userName, String md5Passwd,int errorCnt) {
		if ( errorCnt > 5 ) {
			Log.i("LOGIN","cannot connect GTV");
			authlistener.loginError();
		} else {
			Log.i("LOGIN","retry connect GTV");
			try {
				Thread.sleep(errorCnt * 1000);
				connectToGtvDevice(userName,md5Passwd,errorCnt);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	}
}
