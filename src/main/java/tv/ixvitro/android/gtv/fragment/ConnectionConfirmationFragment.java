/*
 * Drives the screen that confirms a connection to the GTV device before login. A tap on the
 * confirm row shows progress, calls MainActivity.getGTVAddress(2) and starts a connectionHandler.
 * One second later the handler reads MainActivity.getLoginStatus. On LOGIN_SUCCESS it swaps in a
 * ConnectionFragment. On LOGIN_CHECKING it schedules another check one second later. Any other
 * status opens an error dialog that deletes the stored credentials and restarts MainActivity. The
 * help row opens a web page instead. The handler keeps only weak references, so a queued check
 * does not hold the activity or fragment in memory.
 */
package tv.ixvitro.android.gtv.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.constant.TabTag;
import tv.ixvitro.android.gtv.utils.AppSettings;
import tv.ixvitro.android.gtv.utils.IxvitroAuth;

/**
 * GTVデバイス認証中フラグメント.
 *
 */
public class ConnectionConfirmationFragment extends BaseFragment
  implements View.OnClickListener, View.OnTouchListener {
  
  /**
   * This field hides BaseFragment.mActivity and is set separately in onCreateView.
   */
  private MainActivity mActivity;
  private LayoutInflater mInflater;
  private View mView;
  private connectionHandler handler;
  private ConnectionFragment mConnFragment;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Built once per onCreate and reused by showLoginSuccessDialog.
    mConnFragment = new ConnectionFragment();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mActivity = (MainActivity) getActivity();
    mInflater = inflater;
    createView();
    
    // Tells MainActivity that the connection-confirm sub-screen (TabTag code 3) is showing.
    mActivity.settingFragmentShow(
        TabTag.STAB_CONNECTION_CONFIRM_FRAGMENT);
    
    return mView;
  }
  
  @Override
  public void onClick(View v) {
     Intent intent;
     Uri uri;
     final int id = v.getId();
    switch (id) {
    case R.id.tab_setting_do_connection_confirm_layout:
      // Garaponstationに接続が可能か判定し、その後認証処理
      mActivity.showProgress();
      mActivity.getGTVAddress(2);
      // Each tap makes a new handler, and its first status check runs 1000 ms later.
      handler = new connectionHandler(mActivity, this);
      handler.sleep(1000);
      break;
      
    case R.id.tab_setting_open_help_layout:
      // The page address comes from a string resource and opens through an ACTION_VIEW intent.
      uri = Uri.parse(getString(R.string.web_settings_uri_porthelp));
      intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
    break;
    
    default:
    }
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Consumes every touch event it receives by returning true.
    return true;
  }
  
  private void createView() {
    // Inflated with no parent, so the root's layout params come only from the layout file.
    mView = mInflater.inflate(R.layout.tab_setting_connction_comfirmation, null, false);
    
    mView.findViewById(
        R.id.tab_setting_do_connection_confirm_layout)
        .setOnClickListener(this);

    mView.findViewById(
        R.id.tab_setting_open_help_layout)
        .setOnClickListener(this);
  }
  
  /**
   * Static nested class, so queued messages reference the activity and fragment only weakly.
   */
  public static class connectionHandler extends Handler {
    
    private final WeakReference<MainActivity> mainActivity;
    private final WeakReference<ConnectionConfirmationFragment> ccFragment;
    
    public connectionHandler(final MainActivity activity,
        final ConnectionConfirmationFragment fragment) {
      mainActivity = new WeakReference<MainActivity>(activity);
      ccFragment = new WeakReference<ConnectionConfirmationFragment>(fragment);
    }
    @Override
    public void handleMessage(Message msg) {
      final MainActivity mActivity = mainActivity.get();
      final ConnectionConfirmationFragment mFragment = ccFragment.get();
      // The screen that asked is gone (left, or its activity recreated): nothing to show.
      if (mActivity == null || mFragment == null || !mFragment.isAdded()) {
        return;
      }
      
      // Status is read from MainActivity each time, so the handler only observes a login it did
      // not start itself.
      if (mActivity.getLoginStatus() == IxvitroAuth.garaLoginStatus.LOGIN_SUCCESS) {
        mActivity.dismissProgress();
        mFragment.showLoginSuccessDialog();
        Log.i("CONNECT2","Login success");
      } else if (mActivity.getLoginStatus() == IxvitroAuth.garaLoginStatus.LOGIN_CHECKING){
        Log.i("CONNECT2", "checking login status");
        // Re-queues the check, so polling repeats every second while the status stays
        // LOGIN_CHECKING.
        sleep(1000);
      } else {
        Log.i("CONNECT2","Login fail");
        mActivity.dismissProgress();
        mFragment.showLoginErrorDialog();
      }
    }
    
    /**
     * Removing pending what=0 messages first keeps at most one check queued on this handler before
     * posting the new one.
     */
    public void sleep(long delayMills) {
      // 動作中のメッセージをすべて削除
      removeMessages(0);
      
      // 指定時間後に処理実行するようHandlerにMessageをキューに入れる
      sendMessageDelayed(obtainMessage(0), delayMills);
    }
  }
  
  /**
   * Error dialog whose OK button erases the stored ID, MD5 password and password, then restarts
   * the main screen.
   */
  public void showLoginErrorDialog(){
    new AlertDialog.Builder(mActivity)
    .setTitle(R.string.msg_title_login_error)
    .setMessage(R.string.msg_login_error)
    .setCancelable(true)
    .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // ギャラポンID・パスワードを削除
        AppSettings.removeIxvitroId(mActivity);
        AppSettings.removeIxvitroMd5Passwd(mActivity);
        AppSettings.removeIxvitroPasswd(mActivity);
        // ダイアログを閉じる
        dialog.dismiss();
        
        // Finishing and then starting MainActivity rebuilds the app's main screen without the
        // erased credentials.
        mActivity.finish();
        Intent intent = new Intent(mActivity, MainActivity.class);
        startActivity(intent);
      }
    })
    .create().show();
  }
  
  /**
   * Despite its name, it shows no dialog: it replaces the tab_setting_layout contents with
   * mConnFragment under the tag "ConnectionFragment".
   */
  public void showLoginSuccessDialog(){
    // フラグメントトランザクションを開始する
    FragmentTransaction ft =
        mActivity.getSupportFragmentManager().beginTransaction();
    ft.replace(R.id.tab_setting_layout, mConnFragment, "ConnectionFragment");
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
  
    // Adding to the back stack lets Back return to this confirmation screen.
    ft.addToBackStack(null);
    ft.commit();
  }
}
