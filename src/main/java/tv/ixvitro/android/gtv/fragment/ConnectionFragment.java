/*
 * Builds and refreshes a settings screen that shows the app version, the stored account id, the
 * device name and the connection state. Taps on its rows open sub-setting screens, help, a web
 * tab, or a logout flow. onCreateView inflates the layout through createView, which wires the
 * click listeners and fills in the text. onResume asks the host activity for the device address
 * and opens any sub-screen the activity has flagged. It then repaints the rows through
 * resultIxvitroWebAuth, which reads login, API version and online state from the activity and
 * picks one mark method per row.
 */
package tv.ixvitro.android.gtv.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.bean.GTVDownProgram;
import tv.ixvitro.android.gtv.constant.GTVDeviceType;
import tv.ixvitro.android.gtv.constant.TabTag;
import tv.ixvitro.android.gtv.utils.AppSettings;
import tv.ixvitro.android.gtv.utils.AppUtils;
import tv.ixvitro.android.gtv.utils.IxvitroAuth;

public class ConnectionFragment extends BaseFragment
	implements View.OnClickListener {
	
	/* 共通 */
	protected Resources mRes;
	/**
	 * Set in onCreateView, so every method that reads it assumes the view has already been
	 * created.
	 */
	private MainActivity mActivity;
	
	/* 設定専用 */
	private LayoutInflater mInflater;
	private View mView;
	/**
	 * Created in onCreate, cleared in onPause and rebuilt in onResume, so the status-row tap
	 * always gets a fresh instance while the fragment is resumed.
	 */
	private ConnectionConfirmationFragment mConfFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.i("ProgramConv","ConnectionFragment->onCreate");
		super.onCreate(savedInstanceState);
		mConfFragment = new ConnectionConfirmationFragment();
	}
	@Override
	public void onResume(){
		Log.i("ProgramConv","ConnectionFragment->onResume");
		super.onResume();
		
		// GTVアドレス取得リクエストを投げてsetting表示させる
		mActivity.getGTVAddress(0);
		Log.i("ProgramConv","show fragment:" + mActivity.getSettingShowFragment());
		// Only the two tags below open a sub-screen; any other value leaves the connection screen
		// as it is.
		switch(mActivity.getSettingShowFragment()){
		case TabTag.STAB_STREAMING_VIDEO_FRAGMENT:
			mActivity.resetSettingShowFragment();
			moveToStreamingVideoSetting();
			break;
		case TabTag.STAB_DOWNLOAD_VIDEO_FRAGMENT:
			mActivity.resetSettingShowFragment();
			moveToDownloadVideoSetting();
			break;
		};
		// onCreate runs only once but onPause nulls this field, so it has to be rebuilt here after
		// every pause.
		if(mConfFragment == null) mConfFragment = new ConnectionConfirmationFragment();
		mActivity.settingFragmentShow(TabTag.STAB_CONNECTION_FLAGMENT);

		// Login and online state may have changed while paused, so both status rows are painted
		// again.
		resultIxvitroWebAuth();
		Log.i("ProgramConv","ConnectionFragment->onResume end.");
	}

	@Override
	public void onPause() {
	    super.onPause();
	    mConfFragment = null;
	}
	@Override
	public void reload(){
		Log.i("RELOAD","reload connectionfragment");
		resultIxvitroWebAuth();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.i("ProgramConv","ConnectionFragment->onCreateView");
		
		// The host must be a MainActivity; any other activity makes this cast throw
		// ClassCastException.
		mActivity = (MainActivity) getActivity();
		mInflater = inflater;
		mRes = mActivity.getResources();
		
		// createView reads mInflater and mActivity, so it must run after both are assigned.
		createView();
		mActivity.settingFragmentShow(TabTag.STAB_CONNECTION_FLAGMENT);
		
		return mView;
	}
	
	@Override
	public void onClick(View v) {
		FragmentTransaction ft;
		int id = v.getId();
		Log.i("Alert","click id="+id);
		switch (id) {
			// This row only has a listener when markConnectionTextFailed attaches one; every other
			// status state sets its listener to null.
			case R.id.tab_setting_connection_status_layout:
				// garaponアカウント確認画面に移動
				ft = mActivity.getSupportFragmentManager().beginTransaction();
				// Replace swaps out the whole setting container, unlike the video setting screens,
				// which are added on top; the back stack entry lets Back return here.
				ft.replace(R.id.tab_setting_layout,mConfFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.addToBackStack(null);
				
				ft.commit();
				break;
			case R.id.tab_setting_connection_logout_layout:
				// ログアウトするかどうか訊く => ログアウト
				new AlertDialog.Builder(mActivity)
					.setTitle(R.string.msg_title_logout)
					.setMessage(R.string.msg_logout)
					.setCancelable(true)
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.button_logout, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {			    	  
							// ログイン情報の破棄
							AppSettings.removeIxvitroId(mActivity);
							// Stored credentials, device and player choice are removed before the
							// activity logs out, so nothing from the old account survives the
							// restart.
							AppSettings.removeIxvitroMd5Passwd(mActivity);
							AppSettings.removeIxvitroPasswd(mActivity);
							AppSettings.removeIxvitroDev(mActivity);
							AppSettings.removeVideoPlayer(mActivity);
							mActivity.logout();
							GTVDownProgram gtvdownprogram = new GTVDownProgram(mActivity);
							gtvdownprogram.load();
							gtvdownprogram.deleteAll();
							
							
							/* ダウンロードしたファイルをすべて削除 */
							File targetdir = mActivity.getFileDir(); 
							// Only the top-level entries are removed; File.delete does not remove
							// non-empty subdirectories, and its result is ignored.
							if(targetdir.isDirectory()){
								File [] files = targetdir.listFiles();
								
								for(int i=0; i<files.length; i++){
									files[i].delete();
								}
							}
							
							// ログイン画面へ
							dialog.dismiss();
							// The dialog is dismissed before the restart so that it is not left
							// attached to the activity.
							mActivity.restart();
						}
					})
					.create()
					.show();
				 break;
			case R.id.tab_setting_connection_additional_service_link_layout:
				// The service URL comes from resources and opens in the activity's own TV site tab
				// rather than in a browser.
				mActivity.selectTVSiteTab(Uri.parse(mRes.getString(R.string.web_setting_uri_point_service)));
				break;
			case R.id.tab_setting_streaming_video:
				// 動画視聴設定画面に移動
				moveToStreamingVideoSetting();
				break;
			case R.id.tab_setting_download_video:
				// 動画ダウンロード設定画面に移動
			    moveToDownloadVideoSetting();
				break;
			case R.id.tab_setting_connection_help_layout:	// ヘルプ
				/* webviewでなく、ブラウザでhelp表示 */
				Uri uri = Uri.parse(getString(R.string.web_settings_uri_help));
			    // ACTION_VIEW hands the help URL to whichever installed app handles it, normally
			    // the browser.
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    startActivity(intent);
				break;
		}
	}
	private void createView() {
		Log.i("ProgramConv","ConnectionFragment->createView");

		// Inflating with a null parent means the root's layout parameters are ignored until the
		// fragment manager attaches the view.
		mView = mInflater.inflate(R.layout.tab_setting_connction, null, false);
		
		/* イベントリスナ設定 */
		mView.findViewById(R.id.tab_setting_connection_logout_layout).setOnClickListener(this);
		mView.findViewById(R.id.tab_setting_connection_help_layout).setOnClickListener(this);
		mView.findViewById(R.id.tab_setting_streaming_video).setOnClickListener(this);
		mView.findViewById(R.id.tab_setting_download_video).setOnClickListener(this);
		// The download row keeps its click listener but is hidden, so it cannot be tapped while
		// checkInternalVideoNg is true.
		if(AppUtils.checkInternalVideoNg()) {
			mView.findViewById(R.id.tab_setting_download_video).setVisibility(View.GONE);
		}

		
		/* バージョン表記 */
		showAppVersionText();
		showUserNameText();
		
		// The status is painted once here; onResume paints it again afterwards.
		resultIxvitroWebAuth();
	}
	
	private void showAppVersionText(){
		TextView text = (TextView) mView.findViewById(R.id.tab_setting_connection_version_text);
		text.setText(AppUtils.getVersionName(mActivity));
	}
	
	private void showUserNameText() {
		TextView text = (TextView) mView.findViewById(R.id.tab_setting_connection_ixvitro_id_text);
		text.setText(AppSettings.getIxvitroId(mActivity));
	}
	
	/**
	 * The device label comes from the version the activity currently reports;
	 * markDeviceTextUnconnect uses the stored device value instead.
	 */
	private void markDeviceTextSuccess() {
		mView.findViewById(R.id.tab_setting_connection_ixvitro_device_progress).setVisibility(View.GONE);
		TextView text = (TextView)mView.findViewById(R.id.tab_setting_connection_ixvitro_device_text);
		text.setText(GTVDeviceType.get(mActivity.getGtvver()));
	}
	
	private void markDeviceTextUnconnect() {
		mView.findViewById(R.id.tab_setting_connection_ixvitro_device_progress).setVisibility(View.GONE);
		TextView text = (TextView)mView.findViewById(R.id.tab_setting_connection_ixvitro_device_text);
		text.setText(GTVDeviceType.get(AppSettings.getIxvitroDev(mActivity)));
	}
	
	/**
	 * On success the row loses its arrow background and its listener. LOCAL, GLOBAL and P2P each
	 * pick a message; any other location falls back to the failed display.
	 */
	private void markConnectionTextSuccess() {
		mView.findViewById(R.id.tab_setting_connection_status_progress).setVisibility(View.GONE);
		mView.findViewById(R.id.tab_setting_connection_status_layout).setBackgroundResource(R.drawable.bg_setting_list_no_arrow);
		mView.findViewById(R.id.tab_setting_connection_status_layout).setOnClickListener(null);
		if (mActivity.getGtvLocation() == IxvitroAuth.garaGtvLocation.LOCAL) {
			TextView text = (TextView)mView.findViewById(R.id.tab_setting_connection_status_text);
			text.setText(R.string.msg_gtv_connection_local);
		}
		else if (mActivity.getGtvLocation() == IxvitroAuth.garaGtvLocation.GLOBAL) {
			TextView text = (TextView)mView.findViewById(R.id.tab_setting_connection_status_text);
			text.setText(R.string.msg_gtv_connection_global);
		} else  if (mActivity.getGtvLocation() == IxvitroAuth.garaGtvLocation.P2P) {
			TextView text = (TextView)mView.findViewById(R.id.tab_setting_connection_status_text);
			text.setText(R.string.msg_gtv_connection_p2p);
		} else {
			markConnectionTextFailed();
		}
	}

	private void markConnectionTextFailed() {
		mView.findViewById(R.id.tab_setting_connection_status_progress).setVisibility(View.GONE);
		TextView text = (TextView)mView.findViewById(R.id.tab_setting_connection_status_text);
		text.setText(R.string.msg_gtv_connection_failed);
		// If the version is known and its API version is below 2 (for example 1), the row stays
		// inert. Otherwise, including when the version is null or the API version is 3, the row
		// gets an arrow and opens the confirmation screen.
		if(mActivity.getGtvver()!=null && AppSettings.getApiVer(mActivity.getGtvver())<2){
			mView.findViewById(R.id.tab_setting_connection_status_layout).setBackgroundResource(R.drawable.bg_setting_list_no_arrow);
			mView.findViewById(R.id.tab_setting_connection_status_layout).setOnClickListener(null);
		}else{
			mView.findViewById(R.id.tab_setting_connection_status_layout).setBackgroundResource(R.drawable.bg_setting_list);
			mView.findViewById(R.id.tab_setting_connection_status_layout).setOnClickListener(this);
		}
	}

	/**
	 * While offline the row is not clickable and only shows the no-connection message.
	 */
	private void markConnectionTextOffline() {
		mView.findViewById(R.id.tab_setting_connection_status_progress).setVisibility(View.GONE);
		mView.findViewById(R.id.tab_setting_connection_status_layout).setBackgroundResource(R.drawable.bg_setting_list_no_arrow);
		mView.findViewById(R.id.tab_setting_connection_status_layout).setOnClickListener(null);
		TextView text = (TextView)mView.findViewById(R.id.tab_setting_connection_status_text);
		text.setText(R.string.msg_gtv_connection_none);
	}

	/**
	 * The additional service title and link appear only when the ad-view row is already visible.
	 * markAdViewText makes the mirror check, so whichever of the two runs second reveals them.
	 */
	private void markDownloadLimitText() {
		if (mView.findViewById(R.id.tab_setting_connection_adview_layout).getVisibility()==View.VISIBLE) {
			mView.findViewById(R.id.tab_setting_additional_service_title).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.tab_setting_connection_additional_service_link_layout).setVisibility(View.VISIBLE);
		    mView.findViewById(R.id.tab_setting_connection_additional_service_link_layout).setOnClickListener(this);
		}
		mView.findViewById(R.id.tab_setting_connection_downlimit_layout).setVisibility(View.VISIBLE);
		TextView text_download = (TextView)mView.findViewById(R.id.tab_setting_connection_download_limit_text);
		// The limit is shown as its plain decimal value, e.g. 10 becomes "10".
		text_download.setText(String.valueOf(mActivity.getDownLimit()));
	}

	/**
	 * Both the ad row and the P2P row are made visible here. Each picks one of two resource
	 * strings from the activity's current flags.
	 */
	private void markAdViewText() {
		CharSequence text = null;
		if (mView.findViewById(R.id.tab_setting_connection_downlimit_layout).getVisibility()==View.VISIBLE) {
			mView.findViewById(R.id.tab_setting_additional_service_title).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.tab_setting_connection_additional_service_link_layout).setVisibility(View.VISIBLE);
		    mView.findViewById(R.id.tab_setting_connection_additional_service_link_layout).setOnClickListener(this);
		}
		mView.findViewById(R.id.tab_setting_connection_adview_layout).setVisibility(View.VISIBLE);
		if (mActivity.isAdViewDel())
		{
			text = mRes.getText(R.string.setting_ad_view_hidden);
		}
		else
		{
			text = mRes.getText(R.string.setting_ad_view_show);
		}
		TextView textview = (TextView)mView.findViewById(R.id.tab_setting_connection_adview_text);
		textview.setText(text);
		mView.findViewById(R.id.tab_setting_connection_p2p_layout).setVisibility(View.VISIBLE);
		if (mActivity.isP2P())
		{
			text = mRes.getText(R.string.setting_p2p_ok);
		}
		else
		{
			text = mRes.getText(R.string.setting_p2p_ng);
		}
		textview = (TextView)mView.findViewById(R.id.tab_setting_connection_p2p_text);
		textview.setText(text);
	}

	private void moveToStreamingVideoSetting(){
		Log.i("ProgramConv","moveToStreamingVideoSetting");
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		SettingStreamingVideoFragment mStreamingVideoFragment = new SettingStreamingVideoFragment();
		// The streaming screen is added over this view rather than replacing it, so the connection
		// view stays underneath and Back pops only the sub-screen.
		ft.add(R.id.tab_setting_layout, mStreamingVideoFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		
		ft.commit();
	}			
	private void moveToDownloadVideoSetting(){
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		
		SettingDownloadVideoFragment mDownloadVideoFragment = new SettingDownloadVideoFragment();
		ft.add(R.id.tab_setting_layout, mDownloadVideoFragment);
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}
	/**
	 * The device row is painted first, then the connection row. Only API version 3 shows the
	 * download limit, ad and P2P rows, and nothing here hides them again once they are shown.
	 */
	public void resultIxvitroWebAuth() {

		// デバイス名表示
		if (mActivity.isGtvLogedin())
		{
			// 普通に処理する
			markDeviceTextSuccess();
			if(AppSettings.getApiVer(mActivity.getGtvver()) == 3){//動画ダウンロード制限を表示
			    markDownloadLimitText();
			    markAdViewText();
			}
		} else {
			markDeviceTextUnconnect(); 
		}
		
		/* 接続ポインタ表示 */
		if (mActivity.isOnline()) {
			/* インターネット接続を確認できていれば接続ポインタ表示 */
			if (mActivity.isGtvLogedin()) {
				// 普通に処理する
				markConnectionTextSuccess();
			} else {
				// A logged-out but online state lands here, which may make the status row
				// clickable, depending on the API version check.
				markConnectionTextFailed();
			}
		} else {
			markConnectionTextOffline();
		}
	}
}
