/*
 * Default Volley error listener: it shows a long network-error toast for any failure, except one
 * caused by a NullPointerException, which it ignores.
 */
package tv.ixvitro.android.gtv.api;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import tv.ixvitro.android.gtv.R;

/**
 * エラー発生時のデフォルトハンドリングを行うレスポンスリスナ
 * 各リクエストクラスでエラーハンドリングを行う場合は使用しないこと
 *
 * API通信時のエラーはトースト表示のみでユーザ通知を行う
 */
public class BaseErrorListener implements Response.ErrorListener {
    /**
     * Context used to build the toast.
     */
    private Context mCtx;

    public BaseErrorListener(Context context) {
        mCtx = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // 原因が NullPointerException の場合はトーストを出さない
        if (!(error.getCause() instanceof NullPointerException)) {
            Toast.makeText(mCtx, R.string.msg_network_error, Toast.LENGTH_LONG).show();
        }
    }
}
