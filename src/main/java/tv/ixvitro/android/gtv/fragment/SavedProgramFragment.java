/*
 * Lists the program entries kept in local storage, plays them in an in-app or external player
 * activity, and saves each entry's resume point and play time when the player returns. The inner
 * adapter keeps two collections in step: the list the ListView shows, and a GTVDownProgram store
 * that loads and saves the JSON array behind it. A tap records the row in nowplayingposition, may
 * show a player-choice dialog, and then startVideo reads that row and launches a player with
 * request code 1001 (internal) or 1002 (external). onActivityResult reads the same
 * nowplayingposition to write results back and may then suggest a review. A long press opens a
 * detail dialog with delete and navigation actions.
 */
package tv.ixvitro.android.gtv.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.LocalVideoActivity;
import tv.ixvitro.android.gtv.activity.LocalVideoExternalViewActivity;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.bean.GTVDownProgram;
import tv.ixvitro.android.gtv.bean.ProgramInfo;
import tv.ixvitro.android.gtv.constant.MovieResult;
import tv.ixvitro.android.gtv.utils.AppSettings;
import tv.ixvitro.android.gtv.utils.AppUtils;

/**
 * nowplayingposition starts at -1 and is only set by a row tap. Until then, the item lookups in
 * startVideo and onActivityResult hit their ArrayIndexOutOfBoundsException handlers and keep their
 * defaults.
 */
public class SavedProgramFragment extends ListBaseFragment {
    private int nowplayingposition = -1;

    protected ListView listView;

    protected SavedProgramAdapter	savedprogramadapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // mActivity must be assigned before the adapter is built, because the adapter's
        // GTVDownProgram field is created from mActivity when the adapter is constructed.
        mActivity = (MainActivity)getActivity();
        mRes = mActivity.getResources();
        mView = inflater.inflate(R.layout.tab_saved_program, container, false);

        listView = (ListView) mView.findViewById(R.id.listView1);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true marks the long press as consumed, so Android does not also
                // deliver it as a normal click.
                Dialog dialog = SavedProgramFragment.this.onCreateDialog(savedInstanceState, position);
                dialog.show();
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row is stored before any dialog opens. startVideo and
                // onActivityResult both read this field, not the position argument.
                SavedProgramFragment.this.nowplayingposition = position;
                // 内部プレーヤー互換性ありで「次回から表示しない」が未設定の場合、警告画面表示
                if (AppUtils.checkInternalVideoNg() || "false".equals(AppSettings.getDownVideoWorning(mActivity))) {
                    startVideo(position, PLAYER_NOCHOICE);
                } else {
                    showPlayerSelectDialog(position);
                }
            }
        });

        // load() runs before setAdapter, so the ListView gets its first rows already filtered by
        // add().
        savedprogramadapter = new SavedProgramAdapter(mActivity, R.layout.tab_saved_program_row);
        savedprogramadapter.load();

        listView.setAdapter(savedprogramadapter);
        setHeaderText();

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private static final int REVIEW_LIMIT = 10;

    // 10%以上視聴で表示

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1001 comes from startVideoActivity (internal player) and 1002 from
        // startExternalVideoActivity. A null intent skips all handling, even for a finished
        // playback.
        if(savedprogramadapter != null && intent != null) {
            if(requestCode == 1001) {
                switch(resultCode) {
                // RESULT_RESET restarts the internal player at the returned lastPlayPosition (in
                // seconds) without storing it.
                case MovieResult.RESULT_RESET:
                    int position = intent.getIntExtra("lastPlayPosition", 0);
                    Log.i("PLAYER2", "ingent get position:" + position);
                    startVideoActivity(position);
                    break;
                case Activity.RESULT_OK:
                case MovieResult.RESULT_COMPLETE:
                case MovieResult.RESULT_STOP:
                    try {
                        ProgramInfo info = savedprogramadapter.getItem(nowplayingposition);
                        Log.i("Resume", "get currentposition:" + intent.getIntExtra("lastPlayPosition", 0));
                        // The player returns lastPlayPosition in seconds and it is stored in
                        // milliseconds. For example, 754 becomes 754000, and startVideo later
                        // divides by 1000 to get 754 back.
                        info.setCurrentPlayPosition(intent.getIntExtra("lastPlayPosition", 0) * 1000);	// msに変更
                        info.setPlayTime(intent.getIntExtra("playtime", 0));

                        // The updated entry is written to both the store and the visible list at
                        // the same index before it is saved to disk.
                        savedprogramadapter.set(info, nowplayingposition);
                        savedprogramadapter.save();

                        // Watched share in percent, with duration multiplied by 1000 before
                        // dividing. For example, playtime 200000 and duration 1800 give 200000 /
                        // 1800000 * 100 = 11.1, which is above REVIEW_LIMIT, so the review prompt
                        // appears. At exactly 10 it does not.
                        float review = info.getPlayTime() / (info.getDuration() * 1000.0f) * 100.0f;
                        if(review > REVIEW_LIMIT) {
                            showReviewDialog(info.getGtvId());
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                    break;
                }
            } else if(requestCode == 1002) {
                // After the external player returns, no position or play time is stored, and the
                // review prompt is offered without any percentage check.
                try {
                    ProgramInfo info = savedprogramadapter.getItem(nowplayingposition);
                    Log.i("Resume", "get currentposition:" + intent.getIntExtra("lastPlayPosition", 0));

                    showReviewDialog(info.getGtvId());
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
        }
    }

    private void showReviewDialog(final String gtvid) {
        // Shows nothing unless the activity reports being online and logged in, so callers can
        // invoke it unconditionally.
        if(mActivity.isOnline() && mActivity.isGtvLogedin()) {
            // ダイアログ作成
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
            alertDialogBuilder.setTitle(mRes.getString(R.string.review_alert_title));
            alertDialogBuilder.setMessage(mRes.getString(R.string.review_alert_message));

            alertDialogBuilder.setPositiveButton(mRes.getString(R.string.review_alert_ok),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    // The review page address is built from a host string resource plus the
                    // entry's gtvid, and the tab switch is left to the activity.
                    String url = String.format("http://%s/g?g=%s", mRes.getString(R.string.tv_site_http_host), gtvid);
                    mActivity.selectTVSiteTab(Uri.parse(url));
                }
            });
            alertDialogBuilder.setNegativeButton(mRes.getString(R.string.review_alert_cancel), null);

            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        }
    }

    private void showPlayerSelectDialog(int position) {
        // Copied into a final local so the button listeners below can capture it.
        final int currentposition = position;

        final Dialog dialog = new Dialog(mActivity);
        dialog.setTitle(this.getResources().getString(R.string.playworning_title));
        dialog.setContentView(R.layout.video_alert_playworning);

        // ブラウザプレーヤーリンクを隠す
        Button browser_btn = (Button) dialog.findViewById(R.id.playworning_browser_player_btn);
        browser_btn.setVisibility(View.GONE);

        // カクカクに関する情報リンク
        TextView kakukaqu_link1 = (TextView) dialog.findViewById(R.id.playworning_link1);
        kakukaqu_link1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.web_uri_help_player_kakukaku));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // Flashプレーヤーインストールリンク先
        TextView html5_link3 = (TextView) dialog.findViewById(R.id.playworning_link3);
        html5_link3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.web_uri_help_flashplayer_install));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // 内部プレーヤー設定リンク
        TextView html5_link4 = (TextView) dialog.findViewById(R.id.playworning_link4);
        html5_link4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.web_settings_uri_help));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // 外部プレーヤー
        Button ok_external_play = (Button) dialog.findViewById(R.id.playworning_external_player_btn);
        ok_external_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox never_show = (CheckBox) dialog.findViewById(R.id.playworning_nevershow);
                // Ticking the checkbox stores "false", which is exactly the value the row-click
                // handler tests to skip this dialog next time.
                if(never_show.isChecked()) {
                    AppSettings.setDownVideoWorning(mActivity, "false");
                }
                dialog.dismiss();
                // Both player buttons dismiss first and then call startVideo with an explicit
                // choice, so the saved player preference is not consulted here.
                SavedProgramFragment.this.startVideo(currentposition, PLAYER_EXTERNAL);
            }
        });

        // 内部プレーヤー
        Button ok_internal_play = (Button) dialog.findViewById(R.id.playworning_ok_btn);
        ok_internal_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox never_show = (CheckBox) dialog.findViewById(R.id.playworning_nevershow);
                if(never_show.isChecked()) {
                    AppSettings.setDownVideoWorning(mActivity, "false");
                }
                dialog.dismiss();
                SavedProgramFragment.this.startVideo(currentposition, PLAYER_INTERNAL);
            }
        });

        // Here the width is set after show(), whereas onCreateDialog sets it before returning the
        // dialog unshown.
        dialog.show();

        // 画面横幅の98％にする
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // 98% of the screen width, truncated. A 1080-pixel-wide screen gives 1058.
        int dialogWidth = (int)(metrics.widthPixels * 0.98);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dialogWidth;
        dialog.getWindow().setAttributes(lp);
    }


    /**
     * Builds, but does not show, the detail dialog for the long-pressed row. The caller shows it.
     * Its buttons delete the entry after confirmation or switch the activity to another tab for
     * the entry's gtvid.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState, int position) {
        Log.i("SAVE_PROGRAM", "hoge:" + position);
        // 该当番組情報の取得
        // gtvid:file pathの取得
        int index = savedprogramadapter.getCount() < position ? savedprogramadapter.getCount() : position;
        // The entry is captured as final, so each button acts on this object even if the list
        // changes while the dialog is open.
        final ProgramInfo programinfo = savedprogramadapter.getItem(index);

        Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tab_program_conv_download_dialog);

        SimpleDateFormat sdfstartdate = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分～", Locale.JAPAN);
        String startdate = sdfstartdate.format(programinfo.getStartdate());

        ((TextView)dialog.findViewById(R.id.dialog_title_tV)).setText(programinfo.getTitle());
        ((TextView)dialog.findViewById(R.id.dialog_sdate_tV)).setText(startdate);
        ((TextView)dialog.findViewById(R.id.dialog_bc_tV)).setText(String.format("[%s]", programinfo.getBc()));
        ((TextView)dialog.findViewById(R.id.dialog_dulation_tV)).setText(String.format("放送時間:%d分", programinfo.getDuration() / 60));
        ((TextView)dialog.findViewById(R.id.dialog_description_tV)).setText(programinfo.getDescription());
        ((TextView)dialog.findViewById(R.id.dialog_downcount_tV)).setVisibility(View.GONE);

        // The shared dialog layout's buttons are reused with new labels. The view with id
        // dialog_download_bt becomes delete, dialog_delete_bt moves to the site tab, and
        // dialog_detail_bt moves to the device tab.
        Button delete_btn = (Button)dialog.findViewById(R.id.dialog_download_bt);
        Button gotvsite_btn = (Button)dialog.findViewById(R.id.dialog_delete_bt);
        Button goterm_btn = (Button)dialog.findViewById(R.id.dialog_detail_bt);
        Button cancel_btn = (Button)dialog.findViewById(R.id.dialog_cancel_bt);
        ((TextView)dialog.findViewById(R.id.download_limit_warn)).setVisibility(View.GONE);

        delete_btn.setText(R.string.saved_dialog_delete_btn);
        gotvsite_btn.setText(R.string.saved_dialog_move_tvsite_btn);
        goterm_btn.setText(R.string.saved_dialog_move_terminal_btn);

        // 削除
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                alertDialogBuilder.setTitle(mRes.getString(R.string.delete_alert_title));
                alertDialogBuilder.setMessage(mRes.getString(R.string.delete_alert_message));

                alertDialogBuilder.setPositiveButton(mRes.getString(R.string.button_ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        // Goes through the adapter's remove, so the entry leaves both the list and
                        // the store. It then saves the store directly rather than calling
                        // adapter.save(), as the note in save() requires after a deletion.
                        savedprogramadapter.remove(programinfo);
                        savedprogramadapter.programinfos.save();
                    }
                });
                alertDialogBuilder.setNegativeButton(mRes.getString(R.string.button_cancel),null);

                AlertDialog alertdialog = alertDialogBuilder.create();
                alertdialog.show();

                // The detail dialog closes at once. The confirmation stays open on its own and
                // keeps programinfo through the closure.
                dialog.dismiss();
            }
        });
        // TVサイトに移動
        gotvsite_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tvsiteurl = String.format("http://tvsite.example/social_gtvid_view?gtvid=%s",programinfo.getGtvId());
                Log.i("SAVE_PROGRAM", "to tvsitetab:" + tvsiteurl);
                mActivity.selectTVSiteTab(Uri.parse(tvsiteurl));
                dialog.dismiss();
            }
        });
        // 端末画面に移動
        goterm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String gtvHost  = mActivity.getGtvHost();
                // With no host from the activity, the button only closes the dialog.
                if(gtvHost != null) {
                    // Positional format arguments put the host in the authority and the gtvid in
                    // the fragment's query.
                    String gtvUrl = String.format("http://%1$s/main.ixvitro#/viewer/player.ixvitro?gtvid=%2$s", gtvHost, programinfo.getGtvId());
                    Log.i("WEBVIEW", "to gtvtab:" + gtvUrl);
                    mActivity.selecGDeviceTab(Uri.parse(gtvUrl));
                }
                dialog.dismiss();
            }
        });

        // キャンセル
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 画面横幅の98％にする
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int dialogWidth = (int)(metrics.widthPixels * 0.98);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dialogWidth;
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }

    /**
     * position is in seconds. The row index goes along separately as "position" so the player can
     * locate the file under filedir.
     */
    private void startVideoActivity(int position) {
        Intent reintent = new Intent(mActivity, LocalVideoActivity.class);
        reintent.putExtra("filedir", mActivity.getFileDir().toString());
        reintent.putExtra("position", nowplayingposition);
        reintent.putExtra("currentPlayPosition", position);
        Log.i("Resume", "currentPosition:" + position);
        // The result arrives in onActivityResult under request code 1001.
        startActivityForResult(reintent, 1001);
    }

    private void startExternalVideoActivity() {
        Intent intent = new Intent(mActivity, LocalVideoExternalViewActivity.class);
        intent.putExtra("filedir", mActivity.getFileDir().toString());
        intent.putExtra("position", nowplayingposition);
        // No start position is passed, so the external path never resumes. Its result arrives
        // under request code 1002.
        startActivityForResult(intent, 1002);
    }

    /**
     * The position argument is only logged. The entry to play is read from nowplayingposition.
     */
    private void startVideo(int position, int player_choice) {
        // 内部再生 互換性なし
        if(AppUtils.checkInternalVideoNg()) {
            // An incompatible device forces the external player whatever the caller asked for,
            // including PLAYER_INTERNAL from the choice dialog.
            player_choice = PLAYER_EXTERNAL;
        }

        // PLAYER_NOCHOICE means "use the saved preference". It resolves to PLAYER_EXTERNAL only for
        // "external", and to PLAYER_INTERNAL for anything else, including an unset value.
        if(player_choice == PLAYER_NOCHOICE) {
            // 外部プレーヤー
            if("external".equals(AppSettings.getDownVideoPlayer(mActivity)) || AppUtils.checkInternalVideoNg()) {
                player_choice = PLAYER_EXTERNAL;
            } else {
                // デフォルトは内部プレーヤー
                player_choice = PLAYER_INTERNAL;
            }
        }

        Log.i("Resume", "startvideo:" + position);

        // These defaults stay in effect if the row lookup fails. audio_ch 3 is not 0, so the
        // multichannel warning cannot trigger with the defaults.
        int currentPosition = 0;
        String bc = "";
        int audio_ch = 3;
        try {
            ProgramInfo info = savedprogramadapter.getItem(nowplayingposition);
            currentPosition = info.getCurrentPlayPosition();
            bc = info.getBc();
            audio_ch = info.getAudio_ch();
            Log.i("Resume", "currentPosition:" + currentPosition);
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        // PLAYER_INTERNAL falls through to default when no KitKat warning is shown, so internal
        // playback starts with the stored position converted from ms to seconds. Any choice other
        // than PLAYER_EXTERNAL also lands on the internal player.
        switch(player_choice) {
            case PLAYER_INTERNAL: // 内部プレーヤー
                // KitKatの時マルチの場合、警告画面を出す
                Log.i("Resume", "currentPosition:" + currentPosition + "," + bc + "," + audio_ch);
                // The audio check runs only when the SDK level equals KITKAT exactly. On every
                // other level, internal playback falls through without it.
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    boolean ismulti = showAudioWorningDialog(currentPosition, bc, audio_ch);
                    // When the warning dialog is shown, nothing starts here. Its buttons start the
                    // chosen player instead.
                    if(ismulti) {
                        break;
                    }
                }
            default:
                // This is also reached for any choice value other than PLAYER_INTERNAL or
                // PLAYER_EXTERNAL.
                startVideoActivity(currentPosition/1000); // msを秒に変更
                break;
            case PLAYER_EXTERNAL: // 外部プレーヤー
                startExternalVideoActivity();
                break;
        }
    }

    // マルチチャンネルなら警告ダイアログを出す
    private boolean showAudioWorningDialog(int position, String bc, int audio_ch) {
        // Treats the entry as multichannel when audio_ch is 0 and bc lacks the full-width string
        // being checked. An empty bc therefore also counts when audio_ch is 0.
        boolean ismulti = false;
        // NHK以外で主音声
        if(audio_ch == 0 && bc.indexOf("ＮＨＫ") < 0) {
            //多分マルチチャンル
            ismulti = true;
        }
        if(ismulti) {
            AlertDialog.Builder minidialog = new AlertDialog.Builder(mActivity);
            // position is in milliseconds, as stored on the entry. It is divided by 1000 only when
            // the neutral button starts the internal player.
            final int currentposition = position;

            minidialog.setTitle(this.getResources().getString(R.string.playworning_title_kitkat));
            minidialog.setMessage(this.getResources().getString(R.string.playworning_text_kitkat));
            // The cancel listener is empty, so choosing it only closes the alert and no playback
            // starts.
            minidialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            minidialog.setNeutralButton(R.string.playworning_ok_btn_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startVideoActivity(currentposition / 1000); // msを秒に変更
                }
            });
            minidialog.setPositiveButton(R.string.playworning_external_play_btn_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startExternalVideoActivity();
                }
            });
            minidialog.show();
        }
        // The return value tells startVideo whether to skip starting playback itself.
        return ismulti;
    }

    @Override
    public int getDownloadCount() {
        // Counts only the visible list, which holds just the entries that passed the data check in
        // add().
        return savedprogramadapter.getCount();
    }

    @Override
    public int getFileSize() {
        // Integer division twice gives whole mebibytes, rounded down. For example, 5767168 bytes
        // gives 5.
        return savedprogramadapter.programinfos.getTotalSize() / 1024 / 1024;
    }

    /**
     * Keeps the ArrayAdapter list and programinfos in step. add, remove and set change both, and
     * load and save go through programinfos.
     */
    private class SavedProgramAdapter extends ArrayAdapter<ProgramInfo>{

        private LayoutInflater  inflater;
        private int             layout;
        /**
         * The store is created when the adapter is constructed, so it relies on mActivity already
         * being set by onCreateView.
         */
        private GTVDownProgram    programinfos = new GTVDownProgram(mActivity);

        public SavedProgramAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View       view = convertView;

            if(view == null) {
                // Recycled row views are reused as they are. Every field and the delete listener
                // are set again below on each call, so nothing stale from another row remains.
                view = inflater.inflate(layout, null);
            }

            // The row is read from programinfos rather than getItem. This relies on both
            // collections keeping the same order and length.
            final ProgramInfo programinfo = programinfos.get(position);
            Log.i("DOWNLOAD","programinfo:" + programinfo.toString());

            JSONArray json2 = programinfo.getDvrErrors();

            if(json2 != null) {
                for(int i = 0; i < json2.length();i++) {
                    try {
                        Log.i("DOWNLOAD","json:" + json2.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            SimpleDateFormat sdfstartdate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
            String startdate = sdfstartdate.format(programinfo.getStartdate());

            ((TextView)view.findViewById(R.id.title_textView)).setText(programinfo.getTitle());
            ((TextView)view.findViewById(R.id.sdate_textView)).setText(String.format("%s (%d分)", startdate, programinfo.getDuration() / 60));
            ((TextView)view.findViewById(R.id.size_textView)).setText(String.format(" %dMB",  programinfo.getConv_size() / 1024 / 1024));


            Button delete_btn = (Button)view.findViewById(R.id.delete_button);

            // A new listener is attached on every bind, so it captures this row's entry rather
            // than one from an earlier use of the recycled view.
            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                    alertDialogBuilder.setTitle(mRes.getString(R.string.delete_alert_title));
                    alertDialogBuilder.setMessage(mRes.getString(R.string.delete_alert_message));

                    alertDialogBuilder.setPositiveButton(mRes.getString(R.string.button_ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            // Calls the adapter's own remove, so the entry leaves both collections
                            // before the store is saved.
                            remove(programinfo);
                            programinfos.save();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(mRes.getString(R.string.button_cancel),null);

                    AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                }
            });

            return view;
        }

        @Override
        public void add(ProgramInfo object) {
            // The entry is stored first. It stays, and becomes visible, only when it reports
            // data. Otherwise it is dropped again, so rows without data never appear.
            programinfos.add(object);	// アクセス無い番組追加
            if(object.getIsData()) {
                super.add(object);
            } else {
                programinfos.remove(object); // データ追加無ければ取り除く
            }
        }

        @Override
        public void remove(ProgramInfo object) {
            programinfos.remove(object);
            super.remove(object);
        }

        public void set(final ProgramInfo object, int position) {
            // The store slot is replaced by index. The list then removes the object and reinserts
            // it at the same index, so the row keeps its place when the object is the one already
            // there.
            programinfos.set(position, object);
            super.remove(object);
            super.insert(object, position);
        }

        @Override
        public void notifyDataSetChanged() {
            // ArrayAdapter's add, remove and insert call this by default, so the header text is
            // refreshed after every change the adapter makes.
            super.notifyDataSetChanged();
            setHeaderText();
        }

        public void load() {
            JSONArray json_array = programinfos.loadJsonArray();

            // A null array from storage leaves the adapter empty. A JSONException stops the loop
            // at the bad entry, and the entries already added stay.
            if(json_array != null) {
                try {
                    for(int i = 0;i < json_array.length();i++) {
                        JSONObject data = json_array.getJSONObject(i);
                        // Going through add() means stored entries without data are dropped on
                        // load.
                        add(new ProgramInfo(data));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public void save() {
            // The stored array is read back before saving, to compare its length with the
            // in-memory store.
            JSONArray json_array = programinfos.loadJsonArray();
            // 保存データの方が多い場合、末尾の要素を追加する。削除の後は末尾の要素が重複するので、
            // programinfos.save() で保存すること
            if(programinfos.size() < json_array.length()) {
                // Only the last stored element is re-added, through add(), so it is still subject
                // to the data check. Any other stored entries beyond the in-memory count are not
                // restored.
                int json_last = json_array.length() - 1;
                try {
                    JSONObject data = json_array.getJSONObject(json_last);
                    add(new ProgramInfo(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse failure nothing is saved.
                    return;
                }
            }
            programinfos.save();
        }
    }
}
