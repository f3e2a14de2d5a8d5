/*
 * Bound service that downloads a set of files for one item into a movie folder on external
 * storage. The item is named by the gtvid entry of a string map. Requests arrive through
 * handlingMessage, using either the map given at bind or one carried in the message. downloadFiles
 * queues the work on a single background handler thread, so requests run one at a time. Each
 * extension in extList is fetched in order by getFileFromGtv with retries, and results go out both
 * as broadcasts under BROADCAST_ACTION and as messages through reply. endDownload stops the
 * service when no counted download remains.
 */
package tv.ixvitro.android.gtv.Service;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.utils.AppUtils;

public class DownloadService extends garaBaseService {

    /**
     * Values of msg.what for handlingMessage: FIRST uses the map saved in onBind, and START uses
     * the map in msg.obj.
     */
    public static final int MSG_ID_FIRST_DOWNLOAD = 1;
    public static final int MSG_ID_START_DOWNLOAD = 2;
    public static final String BROADCAST_ACTION = "DOWNLOAD_SERVICE_BROADCAST";

    /**
     * Values of the status extra in each broadcast; PROGRESS broadcasts also carry ext and a
     * progress percentage.
     */
    public static final int DOWNLOAD_STATUS_SUCCESS = 0;
    public static final int DOWNLOAD_STATUS_FAIL = 1;
    public static final int DOWNLOAD_STATUS_PROGRESS = 10;

    /**
     * Values of msg.what sent through reply, each with the id from getId as arg1.
     */
    public static final int SEND_MSG_ID_DOWNLOAD_START = 1;
    public static final int SEND_MSG_ID_DOWNLOAD_END = 2;
    public static final int SEND_MSG_ID_DOWNLOAD_FAIL = 3;

    /**
     * Results of getFileFromGtv: AGAIN makes the caller retry after a one-second pause, while
     * FALSE ends the retries for that extension at once.
     */
    private static final int GET_FILE_STATUS_SUCCESS = 0;
    private static final int GET_FILE_STATUS_FALSE = 1;
    private static final int GET_FILE_STATUS_AGAIN = -1;

    /**
     * Fetched in this order, and a failure on one skips all the rest, so gara is always tried
     * first and ts last.
     */
    public static final String[] extList = {"gara","m3u8","vtt","ts"};

    private Handler handler;
    private int DownloadingCnt = 0;

    /**
     * Map taken from the bind intent's gtvdata extra; it is used only for FIRST_DOWNLOAD requests.
     */
    private HashMap<String, String> gtvdata;

    @Override
    public IBinder onBind(Intent intent) {

        // If the extra is missing, gtvdata stays null, and a later FIRST_DOWNLOAD reports that as
        // a failure.
        gtvdata = (HashMap<String, String>)intent.getSerializableExtra("gtvdata");

        // ダウンロード用のスレッドを用意
        HandlerThread handlerThread = new HandlerThread("other");
        handlerThread.start();
        // downloadFiles posts to this handler, so downloads can only be queued after onBind has
        // run.
        handler = new Handler(handlerThread.getLooper());

        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        // The download thread started at bind ends with the service.
        if (handler != null) {
            handler.getLooper().quit();
        }
        super.onDestroy();
    }

    /**
     * Joins external storage, the package name, a movie folder and gtvid.ext; for gtvid X and ext
     * ts it gives <external>/<package>/movie/X.ts. Resuming and deleting the key file both rely on
     * this same path.
     */
    public static final String getFileName(Context ctx, String gtvid, String ext) {
        return Environment.getExternalStorageDirectory()+"/"+ ctx.getApplicationContext().getPackageName()
                + "/movie/" + gtvid + "." + ext;
    }


    @SuppressWarnings("unchecked")
    @Override
    protected void handlingMessage(Message msg) {
        // msg.obj is read before the switch, so FIRST_DOWNLOAD replaces it and START_DOWNLOAD
        // keeps it; any other what value is ignored.
        HashMap<String, String> mygtvdata = (HashMap<String, String>)msg.obj;
        switch (msg.what) {
            case MSG_ID_FIRST_DOWNLOAD:
                // onBindで受け取ったデータを使う(下へ続く)
                mygtvdata = gtvdata;
            case MSG_ID_START_DOWNLOAD:
                // メッセージで明示的に渡されたデータを使う
                if (mygtvdata == null) {
                    log("gtv data is null");
                    sendBroadcasterDownloadFail(null,"gtvdata is null");
                } else {
                    downloadFiles(mygtvdata);
                }
                break;
        }
    }

    private void downloadFiles(final HashMap<String, String> mygtvdata) {
        // Repeats the null check from handlingMessage, so a direct caller gets the same failure
        // broadcast.
        if (mygtvdata == null) {
            log("gtv data is null");
            sendBroadcasterDownloadFail(null,"gtvdata is null");
        } else {
            //ダウンロードを非同期に
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String gtvid = mygtvdata.get("gtvid");
                    if (gtvid != null) {
                        // Counted only when gtvid is present, and endDownload takes back only such
                        // counts. The service stops once the count reaches zero or below.
                        DownloadingCnt++;
                        try {
                            // The client is told of the start with the numeric id from getId; a
                            // RemoteException is only logged and the download goes on.
                            reply.send(Message.obtain(null, SEND_MSG_ID_DOWNLOAD_START, getId(gtvid), 0));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        int resultstatus = GET_FILE_STATUS_FALSE;
                        // Up to 15 attempts per extension, with a one-second sleep after each
                        // AGAIN; an m3u8 that fails twice and then succeeds takes three calls and
                        // two seconds of sleep.
                        for (String ext : extList) {
                            for (int i = 0; i < 15; i++) {
                                resultstatus = getFileFromGtv(mygtvdata, ext);
                                if (resultstatus == GET_FILE_STATUS_SUCCESS || resultstatus == GET_FILE_STATUS_FALSE) {
                                    // 成功もしくは再度取得を必要としないエラーの場合はループデータ取得終了。
                                    break;
                                }
                                // 何か失敗したらリトライ
                                log("aa:" + ext + ",try again");
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // After 15 AGAIN results, or a single FALSE, the whole request fails,
                            // and the extensions after this one are never fetched.
                            if (resultstatus != GET_FILE_STATUS_SUCCESS) {
                                // ダウンロード失敗 or ファイルあまかった。
                                sendBroadcasterDownloadFail(gtvid,"missing download:"+ext);
                                return;
                            }

                            // 100 is sent only here, after the extension has succeeded, because
                            // getFileFromGtv caps its own progress at 99.
                            sendBroadcasterDownloadProgress(gtvid, ext, 100);
                            log("download success:" + ext);
                        }
                        sendBroadcasterDownloadSuccess(gtvid);
                    } else {
                        // 設定誤り
                        sendBroadcasterDownloadFail(gtvid,"gtvid is null");
                    }
                }
            });
        }
    }

    private void sendBroadcasterDownloadProgress(String gtvid, String ext, double progress) {

        Intent broadcasterIntent = new Intent();
        broadcasterIntent.putExtra("status", DOWNLOAD_STATUS_PROGRESS);
        broadcasterIntent.putExtra("gtvid", gtvid);
        broadcasterIntent.putExtra("ext", ext);
        broadcasterIntent.putExtra("progress", progress);
        broadcasterIntent.setAction(BROADCAST_ACTION);

        getBaseContext().sendBroadcast(broadcasterIntent);

    }

    /**
     * Deletes the gara file for this gtvid so a failed set does not leave it behind, then sends
     * the final broadcast. A FAIL message goes through reply only when gtvid is non-null, since
     * getId needs the id string.
     */
    private void sendBroadcasterDownloadFail(String gtvid,String msg) {
        // keyファイルを削除
        File keyfile = new File(getFileName(getApplicationContext(),gtvid,"gara"));
        if (keyfile.exists()) {
            keyfile.delete();
        }

        // 関連ファイルダウンロード失敗。
        endDownload(DOWNLOAD_STATUS_FAIL, gtvid,msg);
        if (gtvid != null) {
            try {
                reply.send(Message.obtain(null, SEND_MSG_ID_DOWNLOAD_FAIL, getId(gtvid), 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    private void sendBroadcasterDownloadSuccess(String gtvid) {
        // 全ファイルダウンロード成功
        log("send success broadcast");
        // The broadcast and count update come before the END message, so the service may already
        // have called stopSelf when the client is told.
        endDownload(DOWNLOAD_STATUS_SUCCESS, gtvid,null);

        try {
            reply.send(Message.obtain(null, SEND_MSG_ID_DOWNLOAD_END, getId(gtvid), 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a number from fixed positions in gtvid: characters 5 to 7 are read as hexadecimal and
     * everything from 9 on as decimal, with character 8 skipped. For abcde001_42 that gives 1 and
     * 42, so the id is 1000000000*1+42 = 1000000042. A shorter string or non-digit characters make
     * substring or parseInt throw.
     */
    private int getId(String gtvid) {
        String stime = gtvid.substring(9);
        int stime_int = Integer.parseInt(stime);
        String tsidstr = gtvid.substring(5,8);
        int tsid = Integer.parseInt(tsidstr,16);
        int id = 1000000000*tsid+stime_int;
        log("Notice ID:"+id);
        return id;
    }

    /**
     * Sends the final broadcast with status, gtvid and, when given, errmsg. Only a non-null gtvid
     * lowers the count, matching the increment in downloadFiles. The service stops whenever the
     * count is zero or less, so a null-data failure with nothing in progress also stops it.
     */
    private void endDownload(int status, String gtvid, String msg) {
        Intent broadcasterIntent = new Intent();
        broadcasterIntent.putExtra("status", status);
        broadcasterIntent.putExtra("gtvid", gtvid);
        if (msg != null) {
            broadcasterIntent.putExtra("errmsg", msg);
        }
        broadcasterIntent.setAction(BROADCAST_ACTION);
        getBaseContext().sendBroadcast(broadcasterIntent);
        if (gtvid != null) {
            DownloadingCnt--;
        }
        log("end download:" + DownloadingCnt);
        if (DownloadingCnt <= 0) {
            stopSelf();
            log("stop download service");
        }
    }

    /**
     * Builds an http URL on the host from the map. vtt goes to the subtitle method with no ext
     * parameter, and every other extension goes to the download method with ext. Map values are
     * put into the query as they are.
     */
    private String getDownloadUrl(HashMap<String, String> mygtvdata, String ext){
        String gtvid = mygtvdata.get("gtvid");
        String gtvhost = mygtvdata.get("host");
        String gtvsession = mygtvdata.get("gtvsession");
        String ret = null;
        if ("vtt".equals(ext)) {
            ret = String.format("http://%s/%s?gtvsession=%s&gtvid=%s&dev_id=%s",gtvhost,getResources().getString(R.string.gtv_api_method_subtitle),gtvsession,gtvid,getResources().getString(R.string.developer_id));
        } else {
            ret = String.format("http://%s/%s?gtvsession=%s&gtvid=%s&ext=%s&dev_id=%s",gtvhost,getResources().getString(R.string.gtv_api_method_download),gtvsession,gtvid,ext,getResources().getString(R.string.developer_id));
        }

        Log.i("Download:",ret);
        return ret;
    }

    /**
     * Downloads one file for one extension and maps the outcome to SUCCESS, FALSE or AGAIN. The
     * filesize entry is used as the expected size for progress on every extension, but it is
     * compared with the byte count only for ts.
     */
    private int getFileFromGtv(HashMap<String, String> mygtvdata, String ext) {
        String gtvid = mygtvdata.get("gtvid");
        String  downfilename;
        int fileSize = 0;
        boolean useRange = false;
        int totalByte = 0;

        downfilename = getFileName(getApplicationContext(),gtvid,ext);

        File downloadFile = new File(downfilename);
        if (downloadFile.exists()) {
            fileSize = (int)downloadFile.length();
        }

        // Parsed again on every attempt; a missing or non-numeric entry throws
        // NumberFormatException.
        int totalsize = Integer.parseInt(mygtvdata.get("filesize"));

        HttpURLConnection httpConn;
        int responceCode = 0;
        int contentLength = 0;
        URL url = null;

        log("downfilename:"+downfilename);

        // サーバから受信
        try {
            url = new URL(getDownloadUrl(mygtvdata, ext));

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            // POSTで試す。
            httpConn.setRequestMethod("POST");


        } catch (IOException e) {
            // A failure while building the URL or opening the connection returns FALSE, so this
            // step is never retried.
            e.printStackTrace();
            return GET_FILE_STATUS_FALSE;
        }
        httpConn.setRequestProperty("Connection", "close");

        // A partial file from an earlier attempt is resumed: only the bytes from its length on are
        // requested and the output is appended. totalByte starts at that length, so the ts check
        // covers the whole file. A server that ignores the range answers 200 with the whole file,
        // which then replaces the partial one.
        if (fileSize > 0) {
            //ダウンロードしたサイズから再開する。
            httpConn.setRequestProperty("Range", String
                    .format("bytes=%d-", fileSize));
            useRange = true;
            totalByte = fileSize;
        }

        try {
            httpConn.connect();
            responceCode = httpConn.getResponseCode();
            log("responsecode:" + responceCode);
            if (!((responceCode == HttpURLConnection.HTTP_OK) || (responceCode == HttpURLConnection.HTTP_PARTIAL))) {
                // 失敗
                if ("vtt".equals(ext) && responceCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // vttなら404でとまるので成功で終了
                    return GET_FILE_STATUS_SUCCESS;
                }

                // Every other status, including 404 for extensions other than vtt, is retried.
                log("response fail");
                // 再試行
                return GET_FILE_STATUS_AGAIN;
            }
            if (responceCode == HttpURLConnection.HTTP_OK) {
                // Clearing both flags makes the FileOutputStream below overwrite the file instead
                // of appending, and restarts the count at zero.
                useRange = false;
                totalByte = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            httpConn.disconnect();
            // A failure in connect or in reading the status is retried only for vtt; for the other
            // extensions it returns FALSE and the whole request fails.
            return "vtt".equals(ext) ? GET_FILE_STATUS_AGAIN : GET_FILE_STATUS_FALSE;
        }

        contentLength = httpConn.getContentLength();

        // With a zero length nothing is read; an unknown length (-1, as with chunked replies) is
        // read to the end. Non-ts files then end as SUCCESS, and ts goes on to the size check.
        if (contentLength != 0) {

            DataInputStream is;
            DataOutputStream dos;

            try {
                InputStream tis = httpConn.getInputStream();
                // The second argument is append mode, which is true only when a 206 answered a
                // range request.
                FileOutputStream outStream = new FileOutputStream(downloadFile, useRange);
                is = new DataInputStream(tis);
                dos = new DataOutputStream(new BufferedOutputStream(outStream));
            } catch (IOException e) {
                e.printStackTrace();
                httpConn.disconnect();
                // ストリーム作成失敗
                return GET_FILE_STATUS_FALSE;
            }

            byte b[] = new byte[1024*4]; //バッファ
            int readByte; //読み取ったバイト数
            double progress = 0;
            int readcnt = 0;

            // 書き込み処理
            try {
                while (-1 != (readByte = is.read(b))) {
                    //ファイルに出力
                    dos.write(b, 0, readByte);
                    totalByte += readByte;
                    readcnt++;
                    // Broadcast on reads 1, 1001, 2001 and so on, scaled to 99 of totalsize: with
                    // totalsize 2000000 and 1000000 bytes so far, progress is 49.5.
                    if ((readcnt % 1000) == 1) {
                        progress = ((double) totalByte / (double) totalsize) * 99.0;
                        sendBroadcasterDownloadProgress(gtvid, ext, progress);
                    }
                }
                // A closing 99 after the last read; the caller sends 100 once the extension
                // succeeds.
                sendBroadcasterDownloadProgress(gtvid, ext, 99);
                is.close();
                dos.close();
            } catch (IOException e) {
                // ダウンロード失敗
                e.printStackTrace();
                // The bytes read so far are written out and the connection closed. A read failure
                // retries, and the next attempt resumes from the length the file has by then.
                AppUtils.close(dos);
                AppUtils.close(is);
                httpConn.disconnect();
                return GET_FILE_STATUS_AGAIN;
            }
        }
        log("download finish:"+gtvid+"("+totalsize+":"+fileSize+"),"+contentLength+"="+totalByte);

        // For ts, the whole file including any resumed part must equal filesize. For example,
        // 400000 bytes on disk plus a 206 body of 600000 matches a filesize of 1000000. Any
        // difference retries, resuming from the file's current length.
        if ("ts".equals(ext) && totalsize != totalByte) {
            // tsのファイルチェック
            log("not match filesize");
            return GET_FILE_STATUS_AGAIN;
        }

        return GET_FILE_STATUS_SUCCESS;
    }
}
