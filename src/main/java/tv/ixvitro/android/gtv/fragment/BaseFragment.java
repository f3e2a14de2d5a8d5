/*
 * Abstract base for the app's support-library fragments. Every subclass shares one static Volley
 * RequestQueue. onCreate builds the queue if none exists, and onPause cancels this fragment's
 * requests and drops the queue, so the next onCreate of any subclass builds a new one. The host
 * MainActivity is kept in mActivity from onCreate, and onPause and onErrorResponse use it to hide
 * the progress indicator. reload and delAdView do little or nothing here and are there for
 * subclasses to override.
 */
package tv.ixvitro.android.gtv.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;

/**
 * Fragmentの基本機能実装.
 *
 */
public abstract class BaseFragment extends Fragment {
  
  /**
   * Player choice codes for subclasses; 0 means no player has been chosen.
   */
  protected static final int PLAYER_NOCHOICE = 0;
  protected static final int PLAYER_INTERNAL = 1;
  protected static final int PLAYER_EXTERNAL = 2;
  protected static final int PLAYER_FLASH = 3;
  
  /* -------------------------------------------------------------------------
   * フィールド
   * -------------------------------------------------------------------------
   */
  // リクエストキュー
  protected static RequestQueue sRequestQueue = null;
  
  protected MainActivity mActivity = null;
  
  /* -------------------------------------------------------------------------
   * コンストラクタ
   * -------------------------------------------------------------------------
   */
  public BaseFragment() {
    
  }
  
  /* (非 Javadoc)
   * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
   * 
   *  RequestQueueインスタンスを生成.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Only the first fragment to be created after the queue was dropped builds it; the rest reuse
    // it.
    if (sRequestQueue == null) {
      sRequestQueue = Volley.newRequestQueue(getActivity());  
    }
    
    // The cast requires the host activity to be MainActivity, or it throws ClassCastException.
    mActivity = (MainActivity) getActivity();
  }
  
  /* (非 Javadoc)
   * @see android.support.v4.app.Fragment#onPause()
   * 
   * リクエストキューをキャンセルし、インスタンス破棄.
   */
  @Override
  public void onPause() {
    super.onPause();
    
    if (sRequestQueue != null) {
      // cancelAll(this) cancels only requests whose Volley tag is this fragment, but the queue is
      // then dropped for every subclass.
      sRequestQueue.cancelAll(this);
      sRequestQueue = null;
    }

    mActivity.dismissProgress();
  }
  
  
  /**
   * Default behaviour only logs.
   */
  public void reload() {
    Log.i("RELOAD", "reload");
  }

  /**
   * ソフトキーボードを隠す.
   * 
   * @param act
   */
  protected static void dismissSoftKeyboard(Activity act) {
    InputMethodManager imm =
        (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard for the window of the view that currently has focus.
    imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
  }
  
  public void delAdView() {
    
  }
  
  /**
   * Volley error handler: hides progress, shows a long connection-failure toast and logs the
   * error.
   */
  public void onErrorResponse(VolleyError error) {
    mActivity.dismissProgress();
    Toast.makeText(mActivity, R.string.msg_cannot_connect, Toast.LENGTH_LONG).show();
    // error処理
    Log.i("TOAST", "error:" + error);
  }
}
