/*
 * Bound service that opens a tunnel to a device through P2PTunnelAgent and tells the client when
 * it is up. Clients send Messenger messages handled by UIHandler, which keeps each replyTo as
 * reply for answers. A start message connects with the did, initstring and aeskey from its map,
 * and a P2PCheckRunnable thread then polls the tunnel state and sends one SUCCESS or FALSE reply.
 * A check message starts a slower poll that only tracks mP2PConnected, and unbinding stops the
 * poll and disconnects.
 */
package tv.ixvitro.android.gtv.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.fenbevel.p2p.P2PTunnelAgent;
import com.fenbevel.p2p.st_PPPP_NetInfo;
import com.fenbevel.p2p.st_PPPP_Session;

import java.util.HashMap;

public class P2PService extends Service {

    public static final int MSG_ID_START_P2P_SERVICE = 1;
    public static final int MSG_ID_STOP_P2P_SERVICE = 2;
    public static final int MSG_ID_START_P2P_CHECK = 11;
    public static final int MSG_ID_STOP_P2P_CHECK = 12;

    public static final int REPLY_MSG_ID_CONNECT_FALSE = 0;
    public static final int REPLY_MSG_ID_CONNECT_SUCCESS = 1;

    public Messenger reply;

    private String did;
    private String initString;
    private String aeskey;
    private int PortMapNum = 1;
    /**
     * Passed to Connect with PortMapNum 1; onBind fills it with P2P_LOCAL_PORT and 80.
     */
    private int[] PortMap  = new int[2];

    /**
     * Written by the check thread and read by UIHandler. It decides whether a start message
     * connects again or only re-checks.
     */
    private volatile boolean mP2PConnected = false;
    private P2PCheckRunnable mP2PCheckRunnable;

    /**
     * Static handler used only by stopP2PConnection to queue a stop-check message. It is a
     * separate instance from the one behind mMessenger, which receives client messages.
     */
    private static UIHandler mUIHandler;
    P2PTunnelAgent mP2PTunnelAgent;
    final Messenger mMessenger = new Messenger(new UIHandler());
    private final IBinder mBinder = new P2PServiceLocalBinder();

    public class P2PServiceLocalBinder extends Binder {
        public P2PService getService() {
            return P2PService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        PortMap[0] = P2PTunnelAgent.P2P_LOCAL_PORT;
        PortMap[1] = 80;
        mUIHandler = new UIHandler();
        // Creating the agent initializes its class, which loads the native library the first time.
        mP2PTunnelAgent = new P2PTunnelAgent();
        getP2PTunnelVersion();
        Log.i("P2PServer","bind P2PService");

        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("P2PServer","unbind P2PService");
        stopP2PCheckThread();
        stopP2PConnection();
        return super.onUnbind(intent);
    }

    void getP2PTunnelVersion() {
          Log.i("P2PServer","getP2PTunnelVersion. Don't call this method. String.format will crash");
    }

    public void setP2PParams(String did, String initstring, String aeskey) {
        this.did = did;
        this.initString = initstring;
        this.aeskey = aeskey;
    }

    public void startP2PConnection() {

        // setP2PParams must have run first. Only a result of 1 starts the check thread; any other
        // result sends no reply to the client.
        int ret = mP2PTunnelAgent.P2PTunnelAgent_Connect(did, initString, aeskey, PortMapNum, PortMap);

        // 1 is success ret.
        if (1 == ret) {
            startP2PCheckThread(true);
        }
    }

    public void stopP2PConnection() {
        // The stop is queued rather than run here, so the check thread may still be polling when
        // Disconnect returns.
        mUIHandler.sendEmptyMessage(MSG_ID_STOP_P2P_CHECK);
        int ret = mP2PTunnelAgent.P2PTunnelAgent_Disconnect(did);
        log("start P2PDisConnection:"+ret);
        mP2PConnected = false;
    }

    void startP2PCheckThread(boolean start) {
        log("startP2PCheckThread");
        // Only one runner is tracked at a time. The old one is flagged to stop, but its thread
        // still finishes its current sleep and one state check before its loop ends.
        if (mP2PCheckRunnable != null) {
            mP2PCheckRunnable.stopRun();
            mP2PCheckRunnable = null;
        }
        mP2PCheckRunnable = new P2PCheckRunnable(start);
        new Thread(mP2PCheckRunnable).start();
    }

    void stopP2PCheckThread() {
        log("stopP2PCheckThread");
        if (mP2PCheckRunnable != null) {
            mP2PCheckRunnable.stopRun();
            mP2PCheckRunnable = null;
        }
    }

    class P2PCheckRunnable implements Runnable {

        private volatile boolean run = true;
        /**
         * true polls every second and reports once; false polls every ten seconds and only updates
         * mP2PConnected.
         */
        private boolean _start = false;
        P2PCheckRunnable(boolean start) {
            _start = start;
        }
        public void stopRun() {
            run = false;
        }

        @Override
        public void run() {
            while(run) {
                int dep = 10000;
                if (_start) {
                    dep = 1000;
                }
                try {
                    Thread.sleep(dep);
                    P2P_Check_State();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            log("P2PCheckRunnable exit");
        }

        /**
         * A return of 1 with a nonzero state settles the check: a positive state marks the tunnel
         * connected and a negative one not connected. With _start, the client then gets SUCCESS
         * for a positive state (after 500 ms and logging network and session details) or FALSE for
         * a negative one, and the runner stops. A zero state or any other return keeps the loop
         * polling.
         */
        private int P2P_Check_State() {
            Integer connState = new Integer(0);

            int ret = mP2PTunnelAgent.P2PTunnelAgent_State(did, connState);
            if ((1 == ret)&&(connState.intValue() != 0)) {
                int result_message_id = REPLY_MSG_ID_CONNECT_FALSE;

                if (connState > 0) {
                    log("P2P Connected!:"+connState);
                    mP2PConnected = true;
                    if (_start) {
                        // 初めての接続なら
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result_message_id = REPLY_MSG_ID_CONNECT_SUCCESS;
                        P2P_Check_NetInfo();
                        P2P_Check_Session();
                    }
                } else if (connState < 0) {
                    log("P2P connect failed for: " + connState);
                    mP2PConnected = false;
                }

                if (_start) {
                    try {
                        // The message carries no args or obj; if reply is null the error is
                        // caught, but the runner still stops.
                        reply.send(Message.obtain(null, result_message_id, null));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    stopRun();
                }
            }
            return ret;
        }

        private int P2P_Check_Buffer() {
            Integer WriteSize = new Integer(0);
            Integer ReadSize = new Integer(0);
            int ret = mP2PTunnelAgent.P2PTunnelAgent_Check_Buffer(did, WriteSize, ReadSize);
            log("WriteSize = " + WriteSize + ", ReadSize = " + ReadSize);
            return ret;
        }

        private int P2P_Check_NetInfo() {
            st_PPPP_NetInfo NetInfo = new st_PPPP_NetInfo();
            // Runs network detection on the init string with UDP port 0; each flag is shown as YES
            // for any nonzero value.
            int ret = mP2PTunnelAgent.P2PTunnelAgent_NetworkDetect(initString, NetInfo, 0);

            if (1 == ret) {
                String str;
                str = String.format("  ----NetworkDetect----");
                log(str);
                str = String.format("  FlagInternet : %s",
                        (0 == NetInfo.getFlagInternet())? "NO":"YES");
                log(str);
                str = String.format("  FlagHostResolved : %s",
                        (0 == NetInfo.getFlagHostResolved())? "NO":"YES");
                log(str);
                str = String.format("  FlagServerHello : %s",
                        (0 == NetInfo.getFlagServerHello())? "NO":"YES");
                log(str);
                str = String.format("  NAT_Type : %d",NetInfo.getNAT_Type());
                log(str);
                str = String.format("  MyLanIP : %s",NetInfo.getMyLanIP());
                log(str);
                str = String.format("  MyWanIP : %s",NetInfo.getMyWanIP());
                log(str);

                log("network:"+NetInfo.toString());
            } else {
                log("P2PTunnelAgent_NetworkDetect failed");
            }
            return ret;
        }

        private int P2P_Check_Session() {
            st_PPPP_Session SInfo = new st_PPPP_Session();
            int ret = mP2PTunnelAgent.P2PTunnelAgent_Check(did, SInfo);

            if (1 == ret) {

                // Mode 0 is shown as P2P and any other value as RLY; likewise CorD 0 is shown as
                // Client and anything else as Device.
                String str = String.format("  ----Session Ready: -%s----",
                        (0 == SInfo.getMode())? "P2P":"RLY");
                log(str);
                str = String.format("  Socket: %d", SInfo.getSkt());
                log(str);
                str = String.format("  Remote Addr: %s:%d",
                        SInfo.getRemoteIP(), SInfo.getRemotePort());
                log(str);
                str = String.format("  My Lan Addr: %s:%d",
                        SInfo.getMyLocalIP(), SInfo.getMyLocalPort());
                log(str);
                str = String.format("  My Wan Addr: %s:%d",
                        SInfo.getMyWanIP(), SInfo.getMyWanPort());
                log(str);
                str = String.format("  Connection time: %d", SInfo.getConnectTime());
                log(str);
                str = String.format("  DID: %s", SInfo.getDID());
                log(str);
                str = String.format("  I am : %s", (0 == SInfo.getCorD() ? "Client":"Device"));
                log(str);
            } else {
                log("P2PTunnelAgent_Check failed");
            }
            return ret;
        }
    }

    class UIHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // Any message with replyTo replaces reply, so answers go to the last sender that
            // supplied one.
            if (msg.replyTo != null) {
                reply = msg.replyTo;
            }
            switch (msg.what) {

                case MSG_ID_START_P2P_SERVICE:
                    // 初めての接続
                    if (!mP2PConnected) {
                        // msg.obj must be a map; missing did, initstring or aeskey entries pass
                        // null to the native connect.
                        HashMap<String,String> gtvdata = (HashMap<String, String>)msg.obj;

                        setP2PParams(gtvdata.get("did"),gtvdata.get("initstring"),gtvdata.get("aeskey"));
                        startP2PConnection();
                        log("end connection");
                    } else {
                        // 2回目以降
                        startP2PCheckThread(true);
                    }
                    break;

                case MSG_ID_STOP_P2P_SERVICE:
                    stopP2PConnection();
                    break;

                case MSG_ID_START_P2P_CHECK:
                    startP2PCheckThread(false);
                    break;

                case MSG_ID_STOP_P2P_CHECK:
                    stopP2PCheckThread();
                    break;
            }
        }
    }

    private void log(String msg) {
        Log.i("P2PServer", msg);
    }
}
