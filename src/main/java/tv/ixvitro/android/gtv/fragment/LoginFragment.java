/*
 * Login screen for the account settings tab. The user enters an ID and password, the password is
 * MD5-hashed and passed to the activity's getGTVAddress, and a loginHandler then polls the
 * activity's login status once a second. Polling stops on success, where the TV site tab is
 * selected, or on failure, where an error dialog matching the error kind is shown and the progress
 * display is dismissed. A second button swaps in the account-creation fragment on the back stack.
 * The handler holds only weak references, so a pending poll does not keep a closed screen or its
 * activity alive.
 */
package tv.ixvitro.android.gtv.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.utils.CryptUtils;
import tv.ixvitro.android.gtv.utils.IxvitroAuth;

public class LoginFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener {
    private MainActivity mActivity;
    private View mView;
    private LayoutInflater mInflater;
    private loginHandler handler;

    private EditText mIxvitroId;
    private EditText mPassword;

    /**
     * Each message re-reads the status from the activity, so the activity owns the login state and
     * this handler only reacts to it.
     */
    public static class loginHandler extends Handler {
        private final WeakReference<MainActivity> mainActivity;
        private final WeakReference<LoginFragment> lFragment;

        public loginHandler(MainActivity activity, LoginFragment fragment) {
            mainActivity = new WeakReference<MainActivity>(activity);
            lFragment = new WeakReference<LoginFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mActivity = mainActivity.get();
            LoginFragment mFragment = lFragment.get();
            int err_msg;
            // The screen that asked is gone (left, or its activity recreated): nothing to show.
            if (mActivity == null || mFragment == null || !mFragment.isAdded()) {
                return;
            }

            if (mActivity.getLoginStatus() == IxvitroAuth.garaLoginStatus.LOGIN_SUCCESS) {
                mActivity.selectTVSiteTab(null);
                 Log.i("CONNECT2","Login success");
            } else if (mActivity.getLoginStatus() == IxvitroAuth.garaLoginStatus.LOGIN_CHECKING) {
                // 確認中のため1秒後に再確認
                Log.i("CONNECT2","checking login status");
                // The handler reschedules itself, so polling continues until the status leaves
                // LOGIN_CHECKING or the screen goes away.
                this.sleep(1000);
            } else {
                IxvitroAuth.garaLoginError error = mActivity.getLoginError();
                Log.i("CONNECT2","Login fail:"+error);
                // Only CONNECT_ERROR gets the network message; every other error shows the generic
                // login failure text.
                if (error == IxvitroAuth.garaLoginError.CONNECT_ERROR) {
                    err_msg = R.string.msg_network_error;
                } else {
                    err_msg = R.string.msg_login_error;
                }
                mFragment.showLoginErrorDialog(R.string.msg_title_login_error, err_msg);
                mActivity.dismissProgress();
                return;
            }
        }

        /**
         * Removing any queued message 0 first leaves at most one pending poll on this handler, so
         * repeated calls reset the delay instead of stacking checks.
         */
        public void sleep(long delayMills) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMills);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mActivity = (MainActivity)getActivity();
        mInflater = inflater;
        createLoginView();

        return mView;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The transaction is begun on every click but is only used by the create-account case.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        switch (id) {
        case R.id.tab_setting_login_login_layout:
            Log.i("LOGIN", "click login");
            String userName = mIxvitroId.getEditableText().toString();
            String passwd = mPassword.getEditableText().toString();

            // Both fields must be non-empty; otherwise an alert is shown, and the early return
            // skips hiding the soft keyboard.
            if (!"".equals(userName) && !"".equals(passwd)) {
                Log.i("LOGIN", "login access");
                // MD5変換
                String md5Passwd = CryptUtils.md5(passwd);
                mActivity.getGTVAddress(2, userName, md5Passwd);
                // ログイン処理
                handler = new loginHandler(mActivity,this);
                // The first status check runs one second after the request is started.
                handler.sleep(1000);
            } else {
                // ユーザID、パスワード未設定
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.msg_title_login_error)
                        .setMessage(R.string.msg_empty_login_info).setCancelable(true)
                        .setNegativeButton(R.string.button_ok, null).create();
                alertDialog.show();
                return;
            }
            break;
        case R.id.tab_setting_login_create_new_account_layout:
            ft.replace(R.id.tab_setting_layout, new CreateNewAccountFragment());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Adding to the back stack lets Back return from account creation to this login form.
            ft.addToBackStack(null);
            ft.commit();
            break;
        default:
        }

        dismissSoftKeyboard(mActivity);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the root view, so it is not passed on.
        return true;
    }

    private void createLoginView() {
        // ガラポンTVアカウント設定・切替 レイアウト
        mView = mInflater.inflate(R.layout.tab_setting_login, null, false);
        mView.setOnTouchListener(this);
        mView.findViewById(R.id.tab_setting_login_login_layout).setOnClickListener(this);
        mView.findViewById(R.id.tab_setting_login_create_new_account_layout).setOnClickListener(this);

        // ユーザID、パスワード各入力欄設定
        mIxvitroId = (EditText) mView.findViewById(R.id.tab_setting_login_ixvitro_id);
        mPassword = (EditText) mView.findViewById(R.id.tab_setting_login_password);
    }

    /**
     * ログイン失敗ダイアログを起動する
     */
    public void showLoginErrorDialog(int title, int msg) {
        // The OK button has no listener, so it only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setTitle(title)
        .setMessage(msg).setCancelable(true)
        .setNegativeButton(R.string.button_ok, null).create();
        alertDialog.show();
    }

}
