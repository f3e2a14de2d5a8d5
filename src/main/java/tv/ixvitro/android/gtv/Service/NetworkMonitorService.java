/*
 * Watches connectivity broadcasts once an NMS_START message arrives, and reports each one to the
 * client through reply as one of three codes. The receiver compares the active network with
 * before_ni, the last network reported as changed, to choose between no change and change. It is
 * registered on NMS_START and unregistered on unbind.
 */
package tv.ixvitro.android.gtv.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

public class NetworkMonitorService extends garaBaseService {

    public static final int NMS_START = 1;

    /**
     * Sent as msg.what; only CHANGE carries the NetworkInfo in msg.obj.
     */
    public static final int NETWORK_DISCONNECTED = 0;
    public static final int NETWORK_CONNECTED_NOCHANGE = 1;
    public static final int NETWORK_CONNECTED_CHANGE = 2;

    private NetworkReceiver receiver;

    /**
     * Updated only when CHANGE is sent, so a disconnect in between does not clear it, and
     * reconnecting to the same network can report NOCHANGE.
     */
    private NetworkInfo before_ni;

    @Override
    protected void handlingMessage(Message msg) {
        switch(msg.what) {
            case NMS_START:

                startNetworkReciever();
                break;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("LYFECYCLE", "network monitor service unbinded.");
        unregisterReceiver(receiver);
        return super.onUnbind(intent);
    }

    private void startNetworkReciever() {
        this.receiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, intentFilter);
    }

    /**
     * If reply is null, the NullPointerException is caught and the message is simply not
     * delivered.
     */
    private void sendMsg2Main(int msg_id, NetworkInfo ni) {
        try {
            reply.send(Message.obtain(null, msg_id, 0, 0, ni));
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private class NetworkReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = conMan.getActiveNetworkInfo();

            if (ni != null && ni.isConnected()) {
                if (before_ni != null) {
                    // A mobile network following a mobile one counts as no change, whichever
                    // mobile network it is.
                    if ("MOBILE".equals(ni.getTypeName())) {
                        if ("MOBILE".equals(before_ni.getTypeName())) {
                                log("network change from mobile to mobile");
                                sendMsg2Main(NETWORK_CONNECTED_NOCHANGE,null);
                                return;
                        }
                    } else if ("WIFI".equals(before_ni.getTypeName())) {
                        if (ni.getExtraInfo() != null && ni.getExtraInfo().equals(before_ni.getExtraInfo())) {
                            log("network change wifi");
                            sendMsg2Main(NETWORK_CONNECTED_NOCHANGE,null);
                            return;
                        }

                    }
                }
                // 変化したっぽい。
                sendMsg2Main(NETWORK_CONNECTED_CHANGE,ni);
                before_ni = ni;
            } else {
                sendMsg2Main(NETWORK_DISCONNECTED,null);
            }

        }
    }
}
