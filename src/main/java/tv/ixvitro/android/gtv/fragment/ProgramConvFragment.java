/*
 * Lists the programs a recording device has converted, lets the user download, delete or open each
 * one, and tracks downloads until they are saved. onCreateView loads the saved downloads from
 * GTVDownProgram and asks for the converted list through Volley, and onDeliverConvList fills the
 * adapter with the programs not already saved. Tapping a row opens a dialog whose download button
 * marks the row waiting and sends an encrypted download request. onDeliverDownRequest passes the
 * program to MainActivity and records its gtvid in `downloading`. FileDownloadReceiver then takes
 * progress and final status broadcasts from DownloadService, checks the files, decrypts the key
 * and saves the program into GTVDownProgram.
 */
package tv.ixvitro.android.gtv.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.Service.DownloadService;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.api.GTVConvDel;
import tv.ixvitro.android.gtv.api.GTVConvList;
import tv.ixvitro.android.gtv.api.GTVDownRequest;
import tv.ixvitro.android.gtv.bean.GTVDownProgram;
import tv.ixvitro.android.gtv.bean.GTVProgramConv;
import tv.ixvitro.android.gtv.bean.ProgramInfo;
import tv.ixvitro.android.gtv.constant.GTVConvListResult;
import tv.ixvitro.android.gtv.utils.AppSettings;
import tv.ixvitro.android.gtv.utils.AppUtils;
import tv.ixvitro.android.gtv.utils.CryptUtils;

/**
 * The fragment is the listener for the list, delete and download requests and for the ad view;
 * errors from the list and delete requests arrive through onErrorResponse.
 */
public class ProgramConvFragment extends ListBaseFragment implements GTVConvList.ResponseListener, GTVConvDel.ResponseListener, GTVDownRequest.ResponseListener, GTVDownRequest.ErrorListener,
        NendAdListener {
    /**
     * Besides the ArrayAdapter's own rows, the adapter keeps a parallel list that is used to find
     * rows by gtvid and to rebuild `downloading`.
     */
    protected ProgramConvAdapter programconvadapter; // 変換済み番組一覧用のadapter
    protected PullToRefreshListView listView;
    protected DownloadManager manager;
    protected DownloadManager.Query query;
    private FileDownloadReceiver downloadreceiver; // ダウンロード進捗用のreceiver
    /**
     * Counted in getDownloadCount against the download limit. setdownlist rebuilds it from rows in
     * DOWNLOAD_WAIT, and the receiver removes an id once its download reaches a final status.
     */
    private ArrayList<String> downloading = new ArrayList<String>(); // ダウンロード待機中のgtvidを一時保存
    /**
     * Filled by checkM3u8File; on a successful download it decides the value passed to setOldver.
     * Nothing in this class removes entries.
     */
    private ArrayList<String> oldversion = new ArrayList<String>(); // m3u8が旧バージョンのものか判別
    private ArrayList<ArrayList<Long>> download_id_list = new ArrayList<ArrayList<Long>>();
    /**
     * Loaded in onCreateView and replaced by a freshly loaded copy after each successful download;
     * it filters the server list and supplies the count and size figures.
     */
    private GTVDownProgram gtvdownprogram; // ダウンロード済みの番組一覧

    /**
     * Counts authentication failures of the list request; the third one stops the retries and
     * resets it to 0. A successful response does not reset it.
     */
    int ConnectErrorCount = 0;

    /**
     * Shared by all gtvids. It goes up once per failed download request and returns to 0 only when
     * the retry limit is passed.
     */
    private int downrequest_error_cnt = 0; // GTVDownRequwstのエラーカウント用

    /**
     * Built with the looper of the thread that creates the fragment; it runs the delayed list
     * reload after a pull-to-refresh.
     */
    private Handler mHandler = new Handler();

    // GTVDevice接続に失敗したら，delayを入れて繋ぎに行くRunnable
    private final Runnable delaygetConvertList = new Runnable() {
        @Override
        public void run() {
            getConvertedList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ダウンロードの受信設定
        downloadreceiver = new FileDownloadReceiver();
        // Paired with the unregister in onDestroy, so the receiver lives as long as the fragment
        // and not only while its view exists.
        mActivity.registerReceiver(downloadreceiver, new IntentFilter(DownloadService.BROADCAST_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reassigns the base field from getActivity() cast to MainActivity, whose progress, host,
        // session and download methods this class calls.
        mActivity = (MainActivity) getActivity();
        mRes = mActivity.getResources();
        mView = inflater.inflate(R.layout.tab_program_conv, container, false);

        // adapterの初期化
        programconvadapter = new ProgramConvAdapter(mActivity, R.layout.tab_program_conv_row);

        // listViewの設定
        listView = (PullToRefreshListView) mView.findViewById(R.id.listView1);
        // PullToRefresh リスナーの設定
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // 1秒後に一覧を再取得
                mHandler.postDelayed(new Thread() {
                    @Override
                    public void run() {
                        // getConvertedList only queues the request, so the refresh indicator is
                        // cleared at once rather than when the new list arrives.
                        getConvertedList();
                        listView.onRefreshComplete();
                    };
                }, 1000);
            }
        });

        // listViewのclick処理の設定
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ヘッダー分の位置を補正
                position -= 1;
                // The pull-to-refresh list has a header at position 0, so the first program row
                // comes in as 1 and is shifted to adapter index 0.
                Dialog dialog = onCreateDialog(savedInstanceState, position);
                dialog.show();
            }
        });

        // ダウンロード済みの番組情報をファイルから読み込み
        gtvdownprogram = new GTVDownProgram(mActivity);
        // Must be loaded before getConvertedList, because the success branch of onDeliverConvList
        // leaves out every gtvid already held here.
        gtvdownprogram.load();

        // TabのComment内に容量表示
        setHeaderText();

        // DownloadManagerのインスタンスの取得
        manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        // GTVDeviceに登録されている情報の検索
        getConvertedList();

        // 広告の表示の有無
        try {
            // If reading the setting throws, only a log line is written and the ad view stays
            // visible.
            if (mActivity.isAdViewDel()) {
                mView.findViewById(R.id.nend).setVisibility(View.GONE);
            }

            Log.i("ADVIEW", "sgtvdevice setting:" + mActivity.isAdViewDel());
        } catch (Exception e) {
            Log.i("ADVIEW", "read adview setting is fail");
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Takes a snapshot of the waiting ids so that add() can restore the waiting state when the
        // list is rebuilt later.
        programconvadapter.setdownlist();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered only if onCreate created it.
        if (downloadreceiver != null)
            mActivity.unregisterReceiver(downloadreceiver);
        super.onDestroy();
    }

    // 変換済み一覧を取得
    private void getConvertedList() {
        // The SUCCESS branch, the final authentication failure and the default branch of
        // onDeliverConvList dismiss this; an authentication retry keeps it showing.
        mActivity.showProgress();

        // The request queue is created lazily on first use and then reused by the list, delete and
        // download requests.
        if (sRequestQueue == null)
            sRequestQueue = Volley.newRequestQueue(getActivity());
        // The fragment is passed as listener, so the result arrives in
        // onDeliverConvList(GTVProgramConv).
        sRequestQueue.add(new GTVConvList(mActivity, mActivity.getGtvHost(), mActivity.getGtvSession(), this));
    }

    @Override
    public void onDeliverConvList(GTVProgramConv program) {
        // A null result is ignored, and neither the list nor the progress indicator changes.
        if (program != null) {
            int status = program.getStatus();
            switch (status) {
            case GTVConvListResult.ERROR_AUTH: // Authentication failed
                Log.w("GTVList", "Auth error. Retry to get gtvsession.");
                // Try again
                ConnectErrorCount++;

                // The first and second errors reconnect and schedule a new list request 3 s later;
                // the third error, when the count reaches 3, shows the toast instead.
                if (ConnectErrorCount < 3) {
                    // connectGTVDevice
                    mActivity.connectToGtvDevice();

                    // delay tuning
                    new Handler().postDelayed(delaygetConvertList, 3000);
                    break;
                }

                mActivity.dismissProgress();
                Toast.makeText(mActivity, R.string.msg_cannot_connect, Toast.LENGTH_LONG).show();
                ConnectErrorCount = 0;
                break;
            case GTVConvListResult.SUCCESS:
                // clear() first saves the ids of waiting rows into `downloading`, so the add()
                // calls below can mark those rows waiting again.
                programconvadapter.clear();
                int getRow = program.getHit();
                // Only the first MAX_RESULT_ROW entries are read, even if the hit count is larger.
                if (getRow > GTVConvListResult.MAX_RESULT_ROW) {
                    getRow = GTVConvListResult.MAX_RESULT_ROW;
                }

                for (int i = 0; i < getRow; i++) {
                    ProgramInfo data = program.getProgram(i);
                    // 一覧にないものだけ追加
                    if (gtvdownprogram.getPositionFromGtvid(data.getGtvId()) < 0) {
                        // add() may still drop the row when it has no data, and may switch it to
                        // the waiting state.
                        programconvadapter.add(data);
                    }
                }

                // The adapter is set again on each success; its rows were already replaced by
                // clear() and add().
                listView.setAdapter(programconvadapter);
                mActivity.dismissProgress();
                break;

            default:
                Log.e("GTVList", "Fatal error. Don't get data from json");
                mActivity.dismissProgress();
                Toast.makeText(mActivity, R.string.msg_cannot_connect, Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The redraw also refreshes the header, through the adapter's overridden
        // notifyDataSetChanged.
        super.onErrorResponse(error);
        if (programconvadapter != null) {
            programconvadapter.notifyDataSetChanged();
        }
    }

    // 変換済み番組の削除を実行
    private void delConvProgram(String gtvid) {
        // The progress indicator shown here is dismissed by the list reload that the delete
        // response triggers.
        mActivity.showProgress();
        if (sRequestQueue == null)
            sRequestQueue = Volley.newRequestQueue(getActivity());
        // The fragment is the delete listener, so a response arrives in
        // onDeliverConvList(JSONObject).
        sRequestQueue.add(new GTVConvDel(getActivity(), mActivity.getGtvHost(), mActivity.getGtvSession(), gtvid, this));
    }

    @Override
    public void onDeliverConvList(JSONObject json) {
        // The response body is not examined; the list is reloaded whatever the server answered.
        getConvertedList(); // 変換リスト更新
    }

    // Post request for download url
    private void doDownRequest(final String gtvid) {
        if (sRequestQueue == null)
            sRequestQueue = Volley.newRequestQueue(getActivity());

        // request contentを作る
        Date date = new Date();
        // Seconds since the epoch, truncated to int.
        int unixtime = (int) (date.getTime() / 1000L);
        // The plaintext is a comma-separated line: the fixed tag, the user's id, the time, and a
        // trailing comma.
        String base_request = "GARA," + AppSettings.getIxvitroId(mActivity) + "," + unixtime + ",";
        // The AES key is the MD5 of characters 4 to 7 of gtvid plus the user id and a suffix;
        // gtvid needs at least 8 characters or substring throws. getKeyData derives the same key.
        String user_id_md5 = CryptUtils.md5(gtvid.substring(4, 8) + AppSettings.getIxvitroId(mActivity) + "_gara");
        // Pads with '0' characters to a multiple of 16 and then adds one more block of zeros. For
        // example, length 37 gives 37 % 16 = 5, so 11 zeros bring it to 48 and the extra block to
        // 64. A length that is already a multiple of 16 gets no padding and no extra block.
        if (base_request.length() % 16 != 0) {
            int last = 16 - base_request.length() % 16;
            for (int i = 0; i < last; i++) {
                base_request += "0";
            }
            base_request += "0000000000000000";
        }

        // The IV is all zero bytes, the same as in getKeyData and the receiver.
        byte iv[] = new byte[16];
        // request contentを暗号化
        byte[] crypt_request = CryptUtils.cipherEncrypt(base_request.getBytes(), CryptUtils.asByteArray(user_id_md5), iv);
        // If encryption returns null, nothing is sent and no callback fires, so a row already
        // marked waiting by the dialog stays that way.
        if (crypt_request != null) {
            // The ciphertext is sent as hex. The fragment is both the response and the error
            // listener, so failures come back through onErrorDownRequest with the same gtvid.
            sRequestQueue.add(new GTVDownRequest(getActivity(), mActivity.getGtvHost(), mActivity.getGtvSession(), gtvid, CryptUtils.asHex(crypt_request), this,
                    this));
        }
    }

    @Override
    public void onDeliverDownRequest(JSONObject json) {
        // DownRequestの後処理
        try {
            // Only status 1 starts the download. Any other status, or a JSON error, shows the
            // failure toast without changing the row's flag.
            int status = json.getInt("status");

            if (status == 1) {
                String gtvid = json.getString("gtvid");
                Log.i("DOWNLOAD", "hoge:" + json.toString());

                // The lookup goes through the adapter's parallel list; a null gtvid skips the
                // lookup.
                ProgramInfo programinfo = gtvid != null ? programconvadapter.getItem(gtvid) : null;
                // The list may have been refreshed without this programme meanwhile.
                if (programinfo != null) {

                    // MainActivityに投げてダウンロード
                    mActivity.doDownloadGtvFiles(gtvid, programinfo.getConv_size());

                    // ダウンロード待機中リストに追加
                    downloading.add(programinfo.getGtvId());

                    // ダウンロード待機状態にする
                    programinfo.setDF_wait();

                    // Redraws the row, which now shows the waiting text.
                    programconvadapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(mActivity, R.string.download_fail, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mActivity, R.string.download_fail, Toast.LENGTH_LONG).show();
        }
    }

    // errorが連続30回を超えたらエラー報告にもっていく,それ以外はdownrequetを送り直し
    @Override
    public void onErrorDownRequest(final String gtvid) {
        // The check happens before the increment, so counts 0 through 30 each schedule a retry (31
        // retries). The next error resets the counter and marks the row failed.
        if (downrequest_error_cnt > 30) {
            downrequest_error_cnt = 0;
            if (programconvadapter != null) {
                ProgramInfo programinfo = programconvadapter.getItem(gtvid);
                programinfo.setDF_fail();
                programconvadapter.notifyDataSetChanged();
            }
        } else {
            downrequest_error_cnt++;
            // Each retry rebuilds the encrypted request with a fresh timestamp, 1 s later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doDownRequest(gtvid);
                }
            }, 1000);
        }
    }

    // ダウンロード用ダイアログ作成およびそのリスナーの設定
    public Dialog onCreateDialog(Bundle savedInstanceState, int position) {
        // position is an ArrayAdapter index, so it counts only the rows that add() kept.
        final ProgramInfo programinfo = programconvadapter.getItem(position);

        // A row that is already waiting gets a notice dialog whose OK button only closes it.
        if (programinfo.getDownload_flg() == ProgramInfo.DOWNLOAD_WAIT) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

            alertDialogBuilder.setTitle(mRes.getString(R.string.download_alert_title));
            // アラートダイアログのメッセージを設定します
            alertDialogBuilder.setMessage(mRes.getString(R.string.download_alert_message));

            // アラートダイアログの肯定ボタンがクリックされた時に呼び出されます
            alertDialogBuilder.setPositiveButton(mRes.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            // アラートダイアログを返します
            return alertDialog;
        } else {

            // Otherwise a custom, untitled dialog shows the program details and the download,
            // delete, detail and cancel buttons.
            final Dialog downloadDialog = new Dialog(mActivity);

            // タイトルなし
            downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            downloadDialog.setContentView(R.layout.tab_program_conv_download_dialog);

            // Japanese-style start date. The duration below is in seconds and is shown in minutes;
            // for example 3600 becomes 60分.
            final SimpleDateFormat sdfstartdate = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分～", Locale.JAPAN);
            String startdate = sdfstartdate.format(programinfo.getStartdate());

            ((TextView) downloadDialog.findViewById(R.id.dialog_title_tV)).setText(programinfo.getTitle());
            ((TextView) downloadDialog.findViewById(R.id.dialog_sdate_tV)).setText(startdate);
            ((TextView) downloadDialog.findViewById(R.id.dialog_bc_tV)).setText(String.format("[%s]", programinfo.getBc()));
            ((TextView) downloadDialog.findViewById(R.id.dialog_dulation_tV)).setText(String.format("放送時間:%d分", (programinfo.getDuration() / 60)));
            ((TextView) downloadDialog.findViewById(R.id.dialog_description_tV)).setText(programinfo.getDescription());
            ((TextView) downloadDialog.findViewById(R.id.dialog_downcount_tV)).setText(String.format("残りダウンロード数:%d", programinfo.getDown_remainder()));

            Button download_btn = (Button) downloadDialog.findViewById(R.id.dialog_download_bt);
            Button delete_btn = (Button) downloadDialog.findViewById(R.id.dialog_delete_bt);
            Button detail_btn = (Button) downloadDialog.findViewById(R.id.dialog_detail_bt);
            Button cancel_btn = (Button) downloadDialog.findViewById(R.id.dialog_cancel_bt);

            TextView download_limit_warn = (TextView) downloadDialog.findViewById(R.id.download_limit_warn);

            // Download is hidden until conversion has finished with a positive size.
            if ((programinfo.getConv_state() != ProgramInfo.CONV_STATE_FINISH) || (programinfo.getConv_size() <= 0)) {
                download_btn.setVisibility(View.INVISIBLE);
            }

            // A program already downloaded cannot be downloaded again from here.
            if (programinfo.getDownload_flg() == ProgramInfo.DOWNLOAD_FINISH) {
                download_btn.setVisibility(View.INVISIBLE);
            }

            // getDownloadCount adds saved programs to waiting ones. Below the limit the warning is
            // hidden; at or above it the download button is removed.
            if (getDownloadCount() < mActivity.getDownLimit()) {
                // 登録数が制限数未満のとき
                // 警告メッセージ出さない
                download_limit_warn.setVisibility(View.GONE);
            } else {
                // 登録数が制限数以上のとき
                // ダウンロードボタン出さない
                download_btn.setVisibility(View.GONE);
            }

            download_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is checked again when the button is pressed, since the dialog may
                    // have stayed open while other downloads started.
                    if (getDownloadCount() <= mActivity.getDownLimit()) {
                        Log.i("download", "hogehoge");
                        // The row shows waiting at once; its id joins `downloading` only after the
                        // server accepts the request in onDeliverDownRequest.
                        programinfo.setDF_wait();
                        programconvadapter.notifyDataSetChanged();
                        doDownRequest(programinfo.getGtvId());
                        downloadDialog.dismiss();
                    }
                }
            });

            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes at once; the list reloads when the delete response
                    // arrives.
                    delConvProgram(programinfo.getGtvId());
                    downloadDialog.dismiss();
                }
            });

            detail_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String gtvHost = mActivity.getGtvHost();
                    if (gtvHost != null) {

                        // The player URL combines the device host and the gtvid. Without a known
                        // host nothing opens, but the dialog still closes.
                        String gtvUrl = String.format("http://%1$s/main.ixvitro#/viewer/player.ixvitro?gtvid=%2$s", gtvHost, programinfo.getGtvId());
                        Log.i("WEBVIEW", "to gtvtab:" + gtvUrl);

                        mActivity.selecGDeviceTab(Uri.parse(gtvUrl)); // Open URL
                    }

                    downloadDialog.dismiss();
                }
            });

            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadDialog.dismiss();
                }
            });

            // The width is set through the window attributes after the content view, at 98% of the
            // screen width in pixels.
            int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.98); // 98%に設定

            WindowManager.LayoutParams lp = downloadDialog.getWindow().getAttributes();

            lp.width = dialogWidth;

            downloadDialog.getWindow().setAttributes(lp);

            return downloadDialog;
        }
    }

    // 広告用
    @Override
    public void onFailedToReceiveAd(NendAdView nendAdView) {
        // The ad callbacks only write log lines.
        Log.i("NENDVIEW", "fail to receive");
    }

    @Override
    public void onReceiveAd(NendAdView nendAdView) {
        Log.i("NENDVIEW", "receive");
    }

    @Override
    public void onClick(NendAdView nendAdView) {
        Log.i("NENDVIEW", "onClick");
    }

    @Override
    public void onDismissScreen(NendAdView nendAdView) {
        Log.i("NENDVIEW", "dismiss");
    }

    // 今保存してある番組リストのサイズを返す[MB]
    @Override
    public int getFileSize() {
        // Integer division from bytes to MB; for example 1,572,864,000 bytes gives 1500.
        return gtvdownprogram.getTotalSize() / (1024 * 1024);
    }

    @Override
    public int getDownloadCount() {
        // Compared with mActivity.getDownLimit() in the dialog, so requests waiting for their
        // files already use up the limit.
        return gtvdownprogram.size() + downloading.size();
    }

    // ダウンロードの状態を読み取るため
    private class FileDownloadReceiver extends BroadcastReceiver {
        /**
         * Handles both progress updates and final results for any gtvid; the result is applied to
         * the matching adapter row.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("DOWNLOAD", "receive filedownloadbroadcast");
            String action = intent.getAction();
            Log.i("DOWNLOADS", "action:" + action);
            if (DownloadService.BROADCAST_ACTION.equals(action)) {
                String gtvid = intent.getStringExtra("gtvid");
                // A missing status reads as 0.
                int download_status = intent.getIntExtra("status", 0);
                Log.i("DOWNLOAD", "gtvid:" + gtvid + ",status:" + download_status);

                // Broadcasts for programs not in the current list change no row, but the list is
                // still redrawn below.
                ProgramInfo data = programconvadapter.getItem(gtvid);

                if (data != null) {
                    // Progress from the four file types is weighted 3%, 4%, 3% and 90%. If each
                    // incoming value runs 0–100, they cover 0–3, 3–7, 7–10 and 10–100; for example
                    // the fourth type at 50 gives 10 + 45 = 55. An unknown extension keeps the raw
                    // value.
                    if (download_status == DownloadService.DOWNLOAD_STATUS_PROGRESS) {
                        // 拡張子ごとに全体の進捗へ換算
                        String ext = intent.getStringExtra("ext");
                        double progress = intent.getDoubleExtra("progress", 0.0);
                        if (DownloadService.extList[0].equals(ext)) {
                            progress = progress * 0.03;
                        } else if (DownloadService.extList[1].equals(ext)) {
                            progress = 3.0 + progress * 0.04;
                        } else if (DownloadService.extList[2].equals(ext)) {
                            progress = 7.0 + progress * 0.03;
                        } else if (DownloadService.extList[3].equals(ext)) {
                            progress = 10.0 + progress * 0.9;
                        }
                        data.setProgress(progress);

                        Log.i("DOWNLOAD", "progress:" + progress);

                    } else {
                        // Any status other than progress counts as final, and the outcome is
                        // decided from the files on disk.
                        File tsfile = new File(DownloadService.getFileName(mActivity, gtvid, "ts"));
                        File keyfile = new File(DownloadService.getFileName(mActivity, gtvid, "gara"));
                        File m3u8file = new File(DownloadService.getFileName(mActivity, gtvid, "m3u8"));
                        File vttfile = new File(DownloadService.getFileName(mActivity, gtvid, "vtt"));

                        // 必要なファイルが揃っているか確認 (and the key file can be read)
                        byte[] keydata = null;
                        // Success needs the SUCCESS status, a ts file exactly the converted size,
                        // and existing key and m3u8 files; the vtt file is optional. getKeyData
                        // runs last and only if every earlier check passed, and it deletes the key
                        // file.
                        if ((download_status == DownloadService.DOWNLOAD_STATUS_SUCCESS) && (tsfile.length() == data.getConv_size()) && keyfile.isFile()
                                && tsfile.exists() && keyfile.exists() && m3u8file.exists()
                                && (keydata = getKeyData(keyfile, gtvid)) != null) {
                            // downloadfile内のm3u8のチェック
                            checkM3u8File(gtvid);

                            // gara鍵の準備
                            byte iv[] = new byte[16];
                            // The stored key is the decrypted key data encrypted again, with a
                            // zero IV, under a key made from the gtvid, the program start time and
                            // the ts file's modification time, and then hex-encoded onto the row.
                            byte[] garaponkey = CryptUtils.getIxvitroKey(gtvid, data.getStartdate().getTime(), tsfile.lastModified());
                            data.setKey(CryptUtils.asHex(CryptUtils.cipherEncrypt(keydata, garaponkey, iv)));

                            // m3u8が旧バージョンと判定されたものか
                            if (oldversion.indexOf(gtvid) != -1) {
                                // The flag comes from checkM3u8File, which ran just above for this
                                // gtvid.
                                data.setOldver(true);
                            } else {
                                data.setOldver(false);
                            }

                            // 更新
                            gtvdownprogram = new GTVDownProgram(mActivity);
                            // Reloaded from the file before adding, so the save includes what is
                            // already stored; the field is replaced, so later counts and sizes
                            // include this program.
                            gtvdownprogram.load();
                            gtvdownprogram.add(data);
                            gtvdownprogram.save();

                            // The row is marked finished only after the save.
                            data.setDF_finish(); // ダウンロード成功
                            Toast.makeText(mActivity, R.string.download_finish, Toast.LENGTH_LONG).show();

                        } else {
                            // On failure the key, m3u8 and vtt files are deleted, but the ts file
                            // is kept.
                            data.setDF_fail(); // ダウンロード失敗
                            if (keyfile.exists()) {
                                keyfile.delete();
                            }
                            if (m3u8file.exists()) {
                                m3u8file.delete();
                            }
                            if (vttfile.exists()) {
                                vttfile.delete();
                            }
                            Toast.makeText(mActivity, R.string.download_fail, Toast.LENGTH_LONG).show();
                        }

                        // Whether it succeeded or failed, the id stops counting as waiting.
                        downloading.remove(gtvid);
                    }
                }

                // Also refreshes the header through the adapter's override.
                programconvadapter.notifyDataSetChanged();
            }
        }

        // keyファイルを読み込み、復号したものを返す関数 (null if it can't be read or decrypted)
        private byte[] getKeyData(File downfile, String gtvid) {
            // This must match the key derivation in doDownRequest, or decryption gives wrong
            // bytes.
            String user_id_md5 = CryptUtils.md5(gtvid.substring(4, 8) + AppSettings.getIxvitroId(mActivity) + "_gara");
            int BUFFER_SIZE = 16;
            byte[] buffer = new byte[BUFFER_SIZE];
            byte[] readbuff = new byte[BUFFER_SIZE];
            byte[] iv = new byte[16];
            FileInputStream infile = null;
            try {
                infile = new FileInputStream(downfile);
                // Only the first 16 bytes, one AES block, are read and decrypted with a zero IV.
                int read = infile.read(buffer, 0, BUFFER_SIZE);
                readbuff = CryptUtils.cipherDecrypt(buffer, CryptUtils.asByteArray(user_id_md5), iv);
                // If fewer than 16 bytes were read (for example 10, or -1 for an empty file), the
                // index goes negative and throws. The catch then deletes the file and returns
                // null, so the download counts as failed.
                for (int j = 0; j < 16; j++) {
                    iv[j] = buffer[read - 16 + j]; // 最後のブロックを次の復号用のivに
                }
            } catch (Exception e) {
                downfile.delete();
                return null;
            } finally {
                AppUtils.close(infile);
            }
            // On the normal path the key file is deleted once its first block has been decrypted.
            downfile.delete(); // 読み込んだ鍵ファイルは消す

            return readbuff;
        }

        // 受信したm3u8をチェックし、不正なセグメントがあれば記録する関数
        private void checkM3u8File(String gtvid) {
            BufferedReader m3u8buf = null;
            try {
                File downfile = new File(DownloadService.getFileName(mActivity, gtvid, "m3u8"));
                m3u8buf = new BufferedReader(new FileReader(downfile));
                String readln;
                double totalsec = 0.0;
                double segmentssec = 0.0;

                while ((readln = m3u8buf.readLine()) != null) {
                    // Any line with a version tag adds the gtvid; several matching lines add it
                    // several times.
                    if (readln.contains("#EXT-X-VERSION:")) {
                        // 旧バージョンか判別のため
                        oldversion.add(gtvid);
                        Log.i("ProgramConv", "this m3u8 is version4");
                    }

                    if (readln.contains("#EXTINF:")) {
                        // .tsファイルの尺ごと
                        segmentssec = Float.parseFloat(readln.substring(8, readln.indexOf(",")));
                        if ((int) segmentssec > 5) {
                            programconvadapter.setBadSegument(gtvid, totalsec, totalsec + segmentssec);
                        }
                        totalsec += segmentssec;
                    }

                    if (readln.contains("#EXT-X-BYTERANGE:")) {
                        // .tsファイルの容量ごと
                        int size = Integer.parseInt(readln.substring(readln.indexOf(":") + 1, readln.indexOf("@")));
                        // Reads the byte count between ':' and '@'. A segment of exactly 5 whole
                        // seconds under 220000 bytes marks the segment just added, which runs from
                        // totalsec - segmentssec to totalsec.
                        if ((size < 220000) && ((int) segmentssec == 5)) {
                            programconvadapter.setBadSegument(gtvid, totalsec - segmentssec, totalsec);
                            Log.i("DOWNLOAD", "size:" + size + "," + segmentssec);
                        }
                    }
                    // Any line containing "length" is read as a size after its last '='; the same
                    // 5-second, 220000-byte rule applies.
                    if (readln.contains("length")) {
                        // .tsファイルの容量ごと
                        int size = Integer.parseInt(readln.substring(readln.lastIndexOf("=") + 1));
                        if ((size < 220000) && ((int) segmentssec == 5)) {
                            programconvadapter.setBadSegument(gtvid, totalsec - segmentssec, totalsec);
                            Log.i("DOWNLOAD", "size:" + size + "," + segmentssec);
                        }
                    }
                }

                Log.i("DOWNLOAD", "totalsec:" + totalsec);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppUtils.close(m3u8buf);
            }
        }

    }

    // 変換済み番組一覧用のadapter
    private class ProgramConvAdapter extends ArrayAdapter<ProgramInfo> {
        /**
         * Holds the same rows as the ArrayAdapter, since add() removes rows without data, and
         * serves lookups by gtvid.
         */
        private ArrayList<ProgramInfo> programinfos = new ArrayList<ProgramInfo>();
        private LayoutInflater inflater; // 各viewにあるリッチなListViewを獲得するのに必要
        private int layout; // リソースIDの保持

        public ProgramConvAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused; every field, including the progress bar, is set again
            // below.
            View view = convertView;

            // view特にない場合はLayoutを生成
            if (convertView == null) {
                view = inflater.inflate(layout, null);
            }

            // 各Itemに対する情報の獲得
            ProgramInfo programinfo = programinfos.get(position);

            final SimpleDateFormat sdfstartdate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
            String startdate = sdfstartdate.format(programinfo.getStartdate());

            // 各tViewのセット
            ((TextView) view.findViewById(R.id.title_textView)).setText(programinfo.getTitle());
            ((TextView) view.findViewById(R.id.sdate_textView)).setText(String.format("%s (%d分)", startdate, programinfo.getDuration() / 60));

            // サイズ表示
            if (programinfo.getConv_size() > 0) {
                ((TextView) view.findViewById(R.id.size_textView)).setText(String.format(" %dMB", programinfo.getConv_size() / 1024 / 1024));
            } else {
                ((TextView) view.findViewById(R.id.size_textView)).setText("");
            }

            // ダウンロード中の進捗バーを表示
            ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.downloadprogress);
            // Hidden by default because rows are recycled; only a waiting row with at least 1%
            // progress shows it.
            progressbar.setVisibility(View.GONE);

            // The label comes from the download flag first; only rows not downloaded fall through
            // to the conversion state.
            switch (programinfo.getDownload_flg()) {
            case ProgramInfo.DOWNLOAD_NOT:
                switch (programinfo.getConv_state()) {
                case ProgramInfo.CONV_STATE_FINISH:
                    // A finished conversion of size 0 is shown as unsupported, in red.
                    if (programinfo.getConv_size() > 0) {
                        ((TextView) view.findViewById(R.id.dlcount_textView)).setText(String.format("DL残:%d", programinfo.getDown_remainder()));
                        ((TextView) view.findViewById(R.id.dlcount_textView)).setTextColor(Color.parseColor("#000000"));
                    } else {
                        // 0MBのものは未対応動画
                        ((TextView) view.findViewById(R.id.dlcount_textView)).setText(mRes.getString(R.string.conv_state_unsupported));
                        ((TextView) view.findViewById(R.id.dlcount_textView)).setTextColor(Color.parseColor("#FF0000"));
                    }
                    break;
                case ProgramInfo.CONV_STATE_CONVERTING:
                    ((TextView) view.findViewById(R.id.dlcount_textView)).setText(mRes.getString(R.string.conv_state_converting));
                    ((TextView) view.findViewById(R.id.dlcount_textView)).setTextColor(Color.parseColor("#FFFF00"));
                    break;
                case ProgramInfo.CONV_STATE_WAIT:
                    ((TextView) view.findViewById(R.id.dlcount_textView)).setText(mRes.getString(R.string.conv_state_wait));
                    ((TextView) view.findViewById(R.id.dlcount_textView)).setTextColor(Color.parseColor("#00FF00"));
                    break;
                case ProgramInfo.CONV_STATE_UNSUPPORT:
                    ((TextView) view.findViewById(R.id.dlcount_textView)).setText(mRes.getString(R.string.conv_state_unsupported));
                    ((TextView) view.findViewById(R.id.dlcount_textView)).setTextColor(Color.parseColor("#FF0000"));
                    break;
                default:
                    ((TextView) view.findViewById(R.id.dlcount_textView)).setText(mRes.getString(R.string.conv_state_fail));
                    ((TextView) view.findViewById(R.id.dlcount_textView)).setTextColor(Color.parseColor("#FF0000"));
                    break;
                }
                break;

            case ProgramInfo.DOWNLOAD_WAIT:
                String showtext;
                // Progress below 1 shows the start-wait text; for example 42.7 shows " (42%) " and
                // the progress bar.
                if ((int) programinfo.getProgress() < 1) {
                    showtext = mRes.getString(R.string.download_start_wait);
                } else {
                    showtext = mRes.getString(R.string.download_wait) + String.format(" (%02d%%) ", (int) programinfo.getProgress());
                    progressbar.setVisibility(View.VISIBLE);
                }
                ((TextView) view.findViewById(R.id.dlcount_textView)).setText(showtext);
                break;

            case ProgramInfo.DOWNLOAD_FAIL:
                ((TextView) view.findViewById(R.id.dlcount_textView)).setText(mRes.getString(R.string.download_fail));
                break;

            case ProgramInfo.DOWNLOAD_FINISH:
                ((TextView) view.findViewById(R.id.dlcount_textView)).setText(mRes.getString(R.string.download_finish));
                break;

            case ProgramInfo.DOWNLOAD_SAVE:
                ((TextView) view.findViewById(R.id.dlcount_textView)).setText(mRes.getString(R.string.download_save));
                break;

            default:
                break;
            }

            return view;
        }

        @Override
        public void add(ProgramInfo object) {
            // A row whose id was saved as waiting but that the server reports as not downloaded is
            // marked waiting again. Its id leaves `downloading` here and is added back by the next
            // setdownlist.
            if ((downloading.indexOf(object.getGtvId()) >= 0) && (object.getDownload_flg() == ProgramInfo.DOWNLOAD_NOT)) {
                // ダウンロード待機中リストにID出てたけど、downfileがnoneだったらここでwaitに
                object.setDF_wait();
                downloading.remove(object.getGtvId());
            }

            // The row is added to the parallel list first and removed again if it has no data, so
            // both lists keep only rows with data.
            programinfos.add(object);

            // データが取れたておるか判別
            if (object.getIsData()) {
                super.add(object);
            } else {
                programinfos.remove(object);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Every redraw also updates the header text.
            super.notifyDataSetChanged();
            setHeaderText();
        }

        @Override
        public void clear() {
            // Saves the waiting ids before the rows are dropped.
            setdownlist();
            super.clear();
            programinfos.clear();
        }

        // ダウンロード待機中のIDを保存
        public void setdownlist() {
            // With no rows loaded, `downloading` is left unchanged, so ids saved earlier survive
            // an empty or failed load.
            if (programinfos.size() > 0) {
                downloading.clear();
                for (int i = 0; i < programinfos.size(); i++) {
                    ProgramInfo data = programinfos.get(i);
                    if (data.getDownload_flg() == ProgramInfo.DOWNLOAD_WAIT) {
                        downloading.add(data.getGtvId());
                    }
                }
            }

        }

        /**
         * A linear search that returns the first row with a matching gtvid, or null if there is
         * none; gtvid must not be null.
         */
        public ProgramInfo getItem(String gtvid) {
            for (int i = 0; i < programinfos.size(); i++) {
                ProgramInfo info = programinfos.get(i);
                if (gtvid.equals(info.getGtvId())) {
                    return info;
                }
            }
            return null;
        }

        /**
         * Appends a {from, to} range in seconds to the row's DVR error array, creating the array
         * on first use; the gtvid must match a row in the list.
         */
        private void setBadSegument(String gtvid, double from, double to) {
            Log.i("DOWNLOAD", "gtvid" + gtvid);
            Log.i("DOWNLOAD", "bad segument from " + from);
            Log.i("DOWNLOAD", "bad segument to " + to);

            JSONObject json = new JSONObject();
            try {
                json.put("from", from);
                json.put("to", to);

                ProgramInfo data = getItem(gtvid);

                JSONArray jsonarray = data.getDvrErrors();

                if (jsonarray == null) {
                    jsonarray = new JSONArray();
                }
                jsonarray.put(json);

                data.setDvrerrors(jsonarray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
