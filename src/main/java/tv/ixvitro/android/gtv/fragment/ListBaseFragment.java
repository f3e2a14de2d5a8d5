/*
 * Base for list screens that show a download header. Subclasses supply the current download count
 * and total size, and setHeaderText writes them into the header together with the activity's
 * download limit. Once the count reaches the limit, a warning appears and the table header becomes
 * clickable. Its click handler, onClick, offers a dialog that leads to the point service page in
 * the TV site tab. Subclasses must set mView and mRes before setHeaderText runs.
 */
package tv.ixvitro.android.gtv.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.ixvitro.android.gtv.R;

abstract public class ListBaseFragment extends BaseFragment implements View.OnClickListener {

    protected View mView;
    protected LayoutInflater mInflater;

    protected Resources mRes;

    abstract public int getDownloadCount();
    abstract public int getFileSize();

    protected void setHeaderText() {
        ((TextView)mView.findViewById(R.id.listheader)).setText(
                String.format("DLファイル数：%d/%d個　総容量：%dM",
                getDownloadCount(),mActivity.getDownLimit(),getFileSize()));

        if (getDownloadCount() >= mActivity.getDownLimit()){
            ((TextView)mView.findViewById(R.id.listheaderwarning)).setVisibility(View.VISIBLE);
            ((TextView)mView.findViewById(R.id.listheaderwarning)).setText(mRes.getString(R.string.list_header_warning));
            mView.findViewById(R.id.tableheader).setOnClickListener(this);
        }else{
            ((TextView)mView.findViewById(R.id.listheaderwarning)).setVisibility(View.GONE);
            // Clearing the listener means that under the limit, clicks on the table header open no
            // dialog.
            mView.findViewById(R.id.tableheader).setOnClickListener(null);
        }
    }

    /*
     * ダウンロードポイント追加の案内ダイアログを表示する
     */
    @Override
    public void onClick(View v) {

        // The id is only logged, so every view registered here gets the same dialog.
        final int id = v.getId();
        Log.i("Alert", "click id=" + id);

        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
            .setTitle(R.string.msg_title_down_point)
            .setMessage(R.string.msg_down_point)
            .setCancelable(true)
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    Log.i("ProgramConv", "click cancel");
                    dialog.dismiss();
                }
            })
            .setPositiveButton(R.string.msg_down_point_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    Log.i("ProgramConv", "click OK");
                    // Cancel only closes the dialog; OK also opens the point service address, read
                    // from a string resource, in the TV site tab.
                    Uri uri = Uri.parse(mRes.getString(R.string.web_setting_uri_point_service));
                    mActivity.selectTVSiteTab(uri);
                    dialog.dismiss();
                }
            }).create();
        alertDialog.show();

    }

}
