/*
 * Runs the app's main screen: five fragment tabs plus the wiring between three bound services
 * (network monitor, P2P, download) and the IxvitroAuth login state. onCreate binds the network
 * monitor, whose replies switch garaAuth online or offline and call connectionSuccess or
 * connectionError. Those callbacks, like the login callbacks from garaAuth, post work to
 * tabViewHandler, which restyles and enables tabs from the online, logged-in, connected and
 * API-version state. P2P messages sent before that service is bound are held and sent once it
 * connects. The download service is bound on the first download request, and its replies become
 * system notifications.
 */
package tv.ixvitro.android.gtv.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.Service.DownloadService;
import tv.ixvitro.android.gtv.Service.NetworkMonitorService;
import tv.ixvitro.android.gtv.Service.P2PService;
import tv.ixvitro.android.gtv.bean.GTVDevice;
import tv.ixvitro.android.gtv.constant.TabTag;
import tv.ixvitro.android.gtv.fragment.BaseFragment;
import tv.ixvitro.android.gtv.fragment.GTVDeviceFragment;
import tv.ixvitro.android.gtv.fragment.ProgramConvFragment;
import tv.ixvitro.android.gtv.fragment.SavedProgramFragment;
import tv.ixvitro.android.gtv.fragment.SettingFragment;
import tv.ixvitro.android.gtv.fragment.TVSiteFragment;
import tv.ixvitro.android.gtv.utils.AppSettings;
import tv.ixvitro.android.gtv.utils.AppUtils;
import tv.ixvitro.android.gtv.utils.IxvitroAuth;
import tv.ixvitro.android.gtv.utils.StringUtils;

/**
 * Implements AuthListener so that garaAuth can call back into connectionSuccess, connectionError,
 * loginSuccess and loginError, which drive the tab state.
 */
public class MainActivity extends FragmentActivity implements IxvitroAuth.AuthListener{

	/**
	 * Set in onCreate and later only replaced, never nulled, by logout and by the getGTVAddress
	 * overloads. The null checks in the getters make them return defaults instead.
	 */
	protected IxvitroAuth garaAuth;
	
	private FragmentTabHost mTabHost;

	/**
	 * Maps each tab tag to its inflated indicator view, filled by makeTabItem. setTabStyle looks
	 * views up here without a null check, so every tag it is given must have gone through
	 * makeTabItem first.
	 */
	private HashMap<String, View> TabIndList;

	/**
	 * Static, so one dialog is shared by every MainActivity instance. createProgress builds it
	 * lazily with the current activity as context. onStop dismisses it and drops it so that a
	 * later showProgress builds a new one.
	 */
	private static ProgressDialog sProgress;

	/**
	 * Gates showProgress. showOldAndroidWarning sets it to false while its dialog is open and back
	 * to true when that dialog's OK button is pressed.
	 */
	public boolean progressOk = true;

	/**
	 * Created with the activity on the main thread, so runnables posted from auth callbacks run on
	 * the UI thread, where tab views may be touched.
	 */
	public Handler tabViewHandler = new Handler();

	private Uri mCurrentGTVDeviceUri;
	private Uri mCurrentTVSiteUri;
	/**
	 * Set in setTabView when stored credentials exist, the API version is 3 or more and the device
	 * is online. loginSuccess consumes it once to switch to the TV site tab.
	 */
	private boolean showTvSiteAfterLogin = false;
	private boolean restart = false;
	private WebView mWebView;
	/**
	 * Last fragment id reported through settingFragmentShow(int). onBackPressed reads it to decide
	 * whether back on the Setting tab asks to finish.
	 */
	private int settingFragmentShow;
	/**
	 * Copy of settingFragmentShow taken each time the Setting tab is selected, read through
	 * getSettingShowFragment. resetSettingShowFragment sets it back to 0.
	 */
	private int settingShowFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("LIFECYCLE", "main activity on create");
		
		garaAuth = new IxvitroAuth(this, this);
		
		TabIndList = new HashMap<String, View>();

		// Binding is asynchronous, and the connection callback arrives on the main thread after
		// onCreate returns. By then setTabView has set mTabHost, which the reply handler's tab
		// updates need.
		startNetworkService();
		
		Log.i("Alert","param:"+AppSettings.getOsWorning(this));
		
		// check for old version
		if(AppUtils.checkInternalVideoNg()) {
			// May set progressOk to false, which suppresses progress dialogs until the warning is
			// acknowledged.
			showOldAndroidWarning();
		}
		
		setContentView(R.layout.activity_main);

		// Must follow setContentView because it looks up the tab host in the inflated layout.
		// setTabWidgetFocusable below depends on mTabHost being set here.
		setTabView();

		// The CookieSyncManager singleton has to exist before onResume and onPause call
		// getInstance, which throws if createInstance was never called.
		CookieSyncManager.createInstance(this);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		this.checkDirectory();
		this.setTabWidgetFocusable();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("LIFECYCLE", "main activity on start");
	}
	
	@Override
	public void onResume() {
		Log.i("LIFECYCLE", "MainActivity onResume");
		super.onResume();
		// Cookie syncing runs only between onResume and onPause.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onPause() {
		Log.i("LIFECYCLE", "mActivity on pause");
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onStop() {
		Log.i("LIFECYCLE", "mActivity on stop");
		super.onStop();
		if (mWebView != null) {
			mWebView.stopLoading();
		}
		// Dropping the static reference after dismissing keeps a later activity from reusing a
		// dialog tied to this one's window.
		if (sProgress != null) {
			dismissProgress();
			sProgress = null;
		}
	}

	@Override
	public void onDestroy() {
		Log.i("LIFECYCLE", "mActivity on destroy");
		garaAuth.onDestroy();
		// mBound is the flag for the P2P connection. The network and download connections use
		// their non-null Messenger as the sign of being bound.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		if (mNetworkService != null) {
			unbindService(networkConnection);
		}
		if (mDownloadService != null) {
			unbindService(downloadConnection);
		}
		super.onDestroy();
	}

	/**
	 * On connect, wraps the binder in a Messenger and sends NMS_START with a reply Messenger. The
	 * service can only report network changes back through that replyTo.
	 */
	private ServiceConnection networkConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			mNetworkService = new Messenger(iBinder);
			mReplyNetworkService = new Messenger(new NetworkServiceReplyHandler());
			
			Message msg = Message.obtain(null, NetworkMonitorService.NMS_START, null);
			msg.replyTo = mReplyNetworkService;
			try {
				mNetworkService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			mNetworkService = null;
			mReplyNetworkService = null;
		}
	};
	
	public Messenger mNetworkService;
	public Messenger mReplyNetworkService;
	
	/**
	 * Created inside onServiceConnected on the main thread, so it uses the main looper and
	 * handleMessage runs on the UI thread.
	 */
	class NetworkServiceReplyHandler extends Handler {
		public void handleMessage(Message msg) {
			Log.i("CONNECT","network change:"+msg);
			switch(msg.what) {
			case NetworkMonitorService.NETWORK_DISCONNECTED:
				// Marks the auth offline before connectionError, so the tab restyle it posts reads
				// isOnline as false.
				garaAuth.setOffline();
				connectionError();
				break;
			case NetworkMonitorService.NETWORK_CONNECTED_NOCHANGE:
				garaAuth.setOnline();
				connectionSuccess();
				break;
			case NetworkMonitorService.NETWORK_CONNECTED_CHANGE:
				// A connection change carries the NetworkInfo in obj. It goes only to garaAuth,
				// and no tab update is triggered from here.
				NetworkInfo ni = (NetworkInfo) msg.obj;
				garaAuth.networkChange(ni);
				break;
			default:
			}
		}
	}

	//
	// P2P service ////////////////////////////////////////////////////////////
	//
	private Message p2pfirstmsg;
	
	/**
	 * On connect, sends the message that P2PServiceMsgSend held while the service was unbound,
	 * with the reply Messenger attached so replies reach P2PServiceReplyHandler.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			mP2PService = new Messenger(iBinder);
			mReplyP2PService = new Messenger(new P2PServiceReplyHandler());
			
			mBound = true;
			
			// meessage キューがたまってたら送信する
			if(p2pfirstmsg != null) {
				try {
					p2pfirstmsg.replyTo = mReplyP2PService;
					mP2PService.send(p2pfirstmsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			Log.i("P2PServer","service connected");
		}

		public void onServiceDisconnected(ComponentName componentName) {
			mBound = false;
			Log.i("P2PServer","service disconnected");
		}
	};

	public Messenger mP2PService;
	public Messenger mReplyP2PService;
	/**
	 * True between connect and disconnect of the P2P service. onDestroy checks it before unbinding
	 * mConnection.
	 */
	boolean mBound;
	
	/**
	 * On a successful connect, reports the result to garaAuth and then asks the service to start
	 * its P2P check. A failed connect is only reported to garaAuth.
	 */
	class P2PServiceReplyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case P2PService.REPLY_MSG_ID_CONNECT_SUCCESS:
				Log.i("P2PServer","p2p connect success");
				garaAuth.resultP2PConnection(true);
				P2PServiceMsgSend(Message.obtain(null, P2PService.MSG_ID_START_P2P_CHECK, 0, 0));
				break;
			case P2PService.REPLY_MSG_ID_CONNECT_FALSE:
				garaAuth.resultP2PConnection(false);
				break;
			default:	
			}
		}
	}

	public void startNetworkService() {
		Intent intent = new Intent(this, NetworkMonitorService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. The binding lasts until
		// onDestroy unbinds it.
		bindService(intent,networkConnection,Context.BIND_AUTO_CREATE);
	}

	public void startP2PService() {
		Intent intent = new Intent(this, P2PService.class);
		bindService(intent,mConnection,Context.BIND_AUTO_CREATE);
	}

	/**
	 * When the P2P Messenger is null, the message is kept in p2pfirstmsg and true is returned.
	 * Only one message is held, so a second call before connecting replaces the first. False is
	 * returned only when sending throws RemoteException.
	 */
	public boolean P2PServiceMsgSend(Message msg) {
		if (this.mP2PService == null) {
			this.p2pfirstmsg = msg;
		}else {
			try {
				msg.replyTo = mReplyP2PService;
				mP2PService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	//
	// Download Service ////////////////////////////////////////////////
	//
	public Messenger mDownloadService = null;
	/**
	 * Both download Messengers are set in downloadConnection.onServiceConnected and cleared on
	 * disconnect. doDownloadGtvFiles uses mDownloadService being null to decide whether to bind
	 * first.
	 */
	public Messenger mReplyDownloadService = null;
	
	/**
	 * msg.arg1 is used as the notification id. Start, end and fail for the same id therefore share
	 * one notification slot, and an end or fail notice replaces the start notice, which is not
	 * auto-cancelled.
	 */
	class DownloadServiceReplyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case DownloadService.SEND_MSG_ID_DOWNLOAD_END:
					this.sendNotificationDownloadEnd(msg.arg1);
					break;
				case DownloadService.SEND_MSG_ID_DOWNLOAD_FAIL:
					this.sendNotificationDownloadFail(msg.arg1);
					break;
				case DownloadService.SEND_MSG_ID_DOWNLOAD_START:
					this.sendNotificationDownloadStart(msg.arg1);
					break;
				default:
					break;
			}
		}
		
		private void sendNotificationDownloadStart(int id) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getResources().getString(R.string.download_notification_title_doing))
				.setContentText(getResources().getString(R.string.download_notification_text_downloading))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.setContentIntent(getPendingIntent());
			
			NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
			manager.notify(id, builder.build());
		}

		private void sendNotificationDownloadEnd(int id) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentTitle(getResources().getString(R.string.download_notification_title_done))
					.setContentText(getResources().getString(R.string.download_notification_text_done))
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentIntent(getPendingIntent());
			
			NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
			manager.notify(id, builder.build());
		}

		private void sendNotificationDownloadFail(int id) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentTitle(getResources().getString(R.string.download_notification_title_fail))
					.setContentText(getResources().getString(R.string.download_notification_text_fail))
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentIntent(getPendingIntent());

			NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
			manager.notify(id, builder.build());
		}
	}

	/**
	 * The first download request travels in the bind intent's extras, not in a message. On connect
	 * only MSG_ID_FIRST_DOWNLOAD is sent, with the reply Messenger that later download requests
	 * also use.
	 */
	private ServiceConnection downloadConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			mDownloadService = new Messenger(iBinder);
			mReplyDownloadService = new Messenger(new DownloadServiceReplyHandler());
			
			Message msg;
			msg = Message.obtain(null, DownloadService.MSG_ID_FIRST_DOWNLOAD, null);
			msg.replyTo = mReplyDownloadService;
			try {
				mDownloadService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			mDownloadService = null;
			mReplyDownloadService = null;
		}
	};

	private void startDownloadService(String gtvid,int filesize) {
		Log.i("DOWNLOAD","startDownloadService");
		
		Intent intent = new Intent(this, DownloadService.class);
		// The HashMap goes in as a Serializable extra under the key "gtvdata".
		intent.putExtra("gtvdata",this.getGtvdataForDownload(gtvid,filesize));
		bindService(intent,downloadConnection,Context.BIND_AUTO_CREATE);
	}

	/**
	 * Builds the request map with all values as strings. For example, gtvid "abc" and filesize
	 * 1024 give {gtvid=abc, filesize=1024, host=..., gtvsession=...}. Host and session come from
	 * garaAuth and are empty strings when it is null.
	 */
	private HashMap<String,String> getGtvdataForDownload(String gtvid,int filesize) {
		HashMap<String,String> msgobj = new HashMap<String,String>();
		msgobj.put("gtvid", gtvid);
		msgobj.put("filesize", String.valueOf(filesize));
		msgobj.put("host", getGtvHost());
		msgobj.put("gtvsession",getGtvSession());
		
		return msgobj;
	}
	
	/**
	 * While the download service is unbound, the call only binds it and returns, and that bind's
	 * FIRST_DOWNLOAD message starts the download. Once bound, each call sends
	 * MSG_ID_START_DOWNLOAD with the request map as obj.
	 */
	public void doDownloadGtvFiles(String gtvid,int filesize) {
		Log.i("DOWNLOAD","doDownloadGtvFiles");
		if (mDownloadService == null) {
			startDownloadService(gtvid,filesize);
			return;
		}
		Message msg = Message.obtain(null, DownloadService.MSG_ID_START_DOWNLOAD, 0, 0, this.getGtvdataForDownload(gtvid, filesize));
		msg.replyTo = this.mReplyDownloadService;
		try {
			mDownloadService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private PendingIntent getPendingIntent() {
		Intent intent = new Intent(this, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every download notification share one
		// PendingIntent that opens MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pendingIntent;
	}

	//
	// restart Activity///////////////////////////////////////////////////
	//
	public void restart() {
		// Finishes this instance and starts a new one, so onCreate runs again and rebinds the
		// services and rebuilds the tabs.
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	//
	// Directory
	//
	private File mFileDir;
	
	/**
	 * Creates the package-named folder under external storage, then its "movie" subfolder, one
	 * level at a time with mkdir. mFileDir ends up pointing at "movie", which getFileDir returns.
	 * The results of mkdir are not checked.
	 */
	private void checkDirectory() {
		mFileDir = new File(Environment.getExternalStorageDirectory(),getApplicationContext().getPackageName());
		if (!mFileDir.exists()) {
			mFileDir.mkdir();
		}
		
		mFileDir = new File(mFileDir,"movie");
		
		if (!mFileDir.exists()) {
			mFileDir.mkdir();
		}
	}
	
	/**
	 * Makes non-focusable only the tab widget children whose tag equals the tab_indicator_tag
	 * string. Other children keep their focusability.
	 */
	private void setTabWidgetFocusable() {
		final String tab_item_tag = getString(R.string.tab_indicator_tag);
		
		TabWidget tabWidget = mTabHost.getTabWidget();
		
		for(int i = 0 ;i < tabWidget.getChildCount();i++){
			View v = tabWidget.getChildAt(i);
			
			if (tab_item_tag.equals(v.getTag())) {
				v.setFocusable(false);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// On the TV site and device tabs, back first walks the registered WebView's history. Only
		// when there is none does it ask whether to finish.
		String current_tag = mTabHost.getCurrentTabTag();
		
		if (TabTag.TV_SITE.equals(current_tag) || TabTag.G_DEVICE.equals(current_tag)) {
			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack();
			}else {
				this.showFinishDialog();
			}
		}else if (TabTag.SETTING.equals(current_tag)) {
			// The top-level setting and connection fragments treat back as an exit request. Any
			// other fragment id falls to the default FragmentActivity handling.
			switch(this.settingFragmentShow) {
				case TabTag.STAB_SETTING_FLAGMENT:
				case TabTag.STAB_CONNECTION_FLAGMENT:
					this.showFinishDialog();
					break;
				default:
					super.onBackPressed();
					break;
			}
		}else {
			this.showFinishDialog();
		}
	}

	/**
	 * The dialog is cancelable. Only the positive button finishes the activity, and cancel just
	 * closes the dialog.
	 */
	private void showFinishDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.msg_title_finish)
			.setMessage(R.string.msg_finish)
			.setCancelable(true)
			.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.button_finish, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish(); 
				}
			}).create().show();
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// タブ ボタン制御
	///////////////////////////////////////////////////////////////////////////////////
	private void setTabButtonClickable() {
		// Each tab is enabled by a conjunction of the four flags. For example, online, logged in,
		// not connected and API 3 enables TV site, saved programs and setting but disables device
		// and conversion. Offline with credentials and API 3 leaves only saved programs and
		// setting enabled.
		boolean isonline = garaAuth.isOnline();
		boolean isconnected = this.isGtvLogedin();
		boolean islogedin = this.checkLogedIn();
		boolean islatestapi;
		String gtvver = this.getGtvver();

		// The version string can be null when garaAuth is null, and AppSettings.getApiVer decides
		// what that maps to.
		if(AppSettings.getApiVer(gtvver) >= 3) {
			islatestapi = true;
		}else {
			islatestapi = false;
		}

		Log.i("setTabClickable", "new setTab:" + isonline + "," + isconnected + "," + islogedin + "," + islatestapi);

		// TV siteタブ制御
		setTabStyle(TabTag.TV_SITE,(isonline && islogedin));
		// GTVデバイスタブ制御
		setTabStyle(TabTag.G_DEVICE,(isonline && islogedin && isconnected));
		// 変換タブ制御
		setTabStyle(TabTag.PROGRAM_CONV,(isonline && islogedin && isconnected && islatestapi));
		// 保存済み番組タブ制御
		setTabStyle(TabTag.SAVED_PROGRAM,(islogedin && islatestapi));
		// 設定タブは常に有効
		setTabStyle(TabTag.SETTING,true);
	}

	/**
	 * The flag sets the indicator's clickability, the text color (black when enabled, light gray
	 * when disabled) and the dark or light icon variant from getTabImageResource.
	 */
	private void setTabStyle(String tag,boolean visible) {
		View targettabview = this.TabIndList.get(tag);

		targettabview.setClickable(visible);

		((TextView)targettabview.findViewById(R.id.tab_indicator_text)).setTextColor(
			visible ? Color.BLACK : Color.parseColor("#DCD9D7"));

		((ImageView)targettabview.findViewById(R.id.tab_indicator_image)).setImageResource(
			this.getTabImageResource(tag,visible));
	}
	/**
	 * Inflates a fresh indicator that starts with the light (disabled) icon and registers it in
	 * TabIndList so setTabStyle can restyle it later. Returns null only if the tab host yields no
	 * spec.
	 */
	private TabHost.TabSpec makeTabItem(String tag) {
		TabHost.TabSpec target_tabspec = mTabHost.newTabSpec(tag);
		
		if (target_tabspec == null) {
			return null;
		}
		
		View target_tabindicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null,false);
		
		((ImageView)target_tabindicator.findViewById(R.id.tab_indicator_image)).setImageResource(this.getTabImageResource(tag,false));
		((TextView)target_tabindicator.findViewById(R.id.tab_indicator_text)).setText(this.getTabTextResource(tag));
		target_tabspec.setIndicator(target_tabindicator);

		this.TabIndList.put(tag, target_tabindicator);
		
		return target_tabspec;
	}
	
	/**
	 * The conversion and saved-program tabs share the cog icons. The Setting tab always gets the
	 * dark cog whatever the flag, and an unknown tag gets the light cog.
	 */
	private int getTabImageResource(String tag,boolean visible) {
		
		int resource_type;
		
		if (tag.equals(TabTag.TV_SITE)) {
			resource_type = visible ? R.drawable.tab_dark_tvsite : R.drawable.tab_light_tvsite;
		}else if (tag.equals(TabTag.G_DEVICE)) {
			resource_type = visible ? R.drawable.tab_dark_gtvterm : R.drawable.tab_light_gtvterm;
		}else if (tag.equals(TabTag.PROGRAM_CONV)) {
			resource_type = visible ? R.drawable.tab_dark_cog : R.drawable.tab_light_cog;
		}else if (tag.equals(TabTag.SAVED_PROGRAM)) {
			resource_type = visible ? R.drawable.tab_dark_cog : R.drawable.tab_light_cog;
		}else if (tag.equals(TabTag.SETTING)) {
			resource_type = R.drawable.tab_dark_cog;
		}else{
			resource_type = R.drawable.tab_light_cog;
		}
		
		return resource_type;
	}
	
	/**
	 * Any unrecognized tag falls back to the Setting label.
	 */
	private int getTabTextResource(String tag) {
		
		int resource_type;
		
		if (tag.equals(TabTag.TV_SITE)) {
			resource_type = R.string.tab_menu_tv_site;
		}else if (tag.equals(TabTag.G_DEVICE)) {
			resource_type = R.string.tab_menu_g_device;
		}else if (tag.equals(TabTag.PROGRAM_CONV)) {
			resource_type = R.string.tab_menu_program_conv;
		}else if (tag.equals(TabTag.SAVED_PROGRAM)) { 
			resource_type = R.string.tab_menu_saved_program;
		}else if (tag.equals(TabTag.SETTING)) {
			resource_type = R.string.tab_menu_setting;
		}else{
			resource_type = R.string.tab_menu_setting;
		}
		
		return resource_type;
	}
	
	private void setTabView() {
		
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// R.id.app_content is the container into which the tab host swaps the tab fragments.
		mTabHost.setup(this,getSupportFragmentManager(),R.id.app_content);

		// TV サイトタブ
		mTabHost.addTab(this.makeTabItem(TabTag.TV_SITE), TVSiteFragment.class,null);
		// GTV デバイス
		mTabHost.addTab(this.makeTabItem(TabTag.G_DEVICE), GTVDeviceFragment.class, null);
		// 変換
		mTabHost.addTab(this.makeTabItem(TabTag.PROGRAM_CONV), ProgramConvFragment.class, null);
		// 保存済みの番組一覧
		mTabHost.addTab(this.makeTabItem(TabTag.SAVED_PROGRAM), SavedProgramFragment.class, null);
		// 設定
		mTabHost.addTab(this.makeTabItem(TabTag.SETTING), SettingFragment.class, null);
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				
				// Copies the current setting fragment id each time the Setting tab is selected,
				// before the offline check below can redirect.
				if (TabTag.SETTING.equals(tabId)) {
					settingShowFragment = settingFragmentShow;
				}

				// オフライン時は設定・保存済み番組以外を開かせない
				if (garaAuth.isOnline() == false) {
					if (tabId.equals(TabTag.SETTING) || tabId.equals(TabTag.SAVED_PROGRAM)) {
						return;
					}
					// Redirecting fires this listener again with the Setting tag, which returns
					// early, so the redirect does not loop.
					mTabHost.setCurrentTabByTag(TabTag.SETTING);
				}
			}
		});

		// Credentials only need to be stored here, not verified. With API 3 or higher the app
		// opens on saved programs, and when online it also flags the TV site tab to open after the
		// next login success. Older API versions open on Setting.
		if(this.checkLogedIn() == false) {
			// 未ログインなら設定タブ
			mTabHost.setCurrentTabByTag(TabTag.SETTING);
		}else {
		// ログイン済みなら番組一覧
			if(AppSettings.getApiVer(this.getGtvver()) >= 3) {
				if(garaAuth.isOnline()) {
					showTvSiteAfterLogin = true;
				}else {
					showTvSiteAfterLogin = false;
				}
				mTabHost.setCurrentTabByTag(TabTag.SAVED_PROGRAM);
			}else {
				mTabHost.setCurrentTabByTag(TabTag.SETTING);
			}
		}
	}

	/**
	 * Fragments register their WebView here, and back handling, onStop and onSaveInstanceState act
	 * on whichever WebView was registered last.
	 */
	public void setWebView(WebView webView) {
		this.mWebView = webView;
	}

	/**
	 * Stores the URI before switching so the device tab can read it through
	 * getCurrentGTVDeviceUri.
	 */
	public void selecGDeviceTab(Uri uri) {
		this.mCurrentGTVDeviceUri = uri;
		mTabHost.setCurrentTabByTag(TabTag.G_DEVICE);
	}

	/**
	 * Called with null from loginSuccess, which clears any stored TV site URI before the tab
	 * opens.
	 */
	public void selectTVSiteTab(Uri uri) {
		this.mCurrentTVSiteUri = uri;
		
		mTabHost.setCurrentTabByTag(TabTag.TV_SITE);
	}

	public void selectSettingTab() {
		mTabHost.setCurrentTabByTag(TabTag.SETTING);
	}
	
	public Uri getCurrentTVSiteUri() {
		return this.mCurrentTVSiteUri;
	}
	
	public Uri getCurrentGTVDeviceUri() {
		return this.mCurrentGTVDeviceUri;
	}
	
	public void setCurrentTVSiteUri(Uri uri) {
		this.mCurrentTVSiteUri = uri;
	}
	
	public void setCurrentGTVDeviceUri(Uri uri) {
		this.mCurrentGTVDeviceUri = uri;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (this.mWebView != null) {
			// The WebView's state is written into the activity's own bundle alongside the fragment
			// state.
			this.mWebView.saveState(outState);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void settingFragmentShow(int fragment_id) {
		Log.i("ProgramConv","change settingFragmentShow:"+fragment_id);
		settingFragmentShow = fragment_id;
	}

	public int getSettingShowFragment() {
		return settingShowFragment;
	}

	/**
	 * Resets the snapshot taken on Setting tab selection to 0, so getSettingShowFragment returns 0
	 * until the tab is selected again.
	 */
	public void resetSettingShowFragment() {
		settingShowFragment = 0;
	}

	private void showOldAndroidWarning() {
		// Shown unless the stored setting is exactly "false". Ticking the never-show box before
		// pressing OK stores that value.
		if(!"false".equals(AppSettings.getOsWorning(this))) {
			final MainActivity activity = this;
			final Dialog dialog = new Dialog(this);
			dialog.setTitle(getResources().getString(R.string.osworning_title));
			dialog.setContentView(R.layout.start_alert_osworning);

			((TextView)dialog.findViewById(R.id.playworning_link1)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(getString(R.string.web_settings_uri_help));
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
			});

			// The extra link with its store URI is made visible only when the player check returns
			// false. Otherwise it keeps the visibility set in the layout.
			if(!AppUtils.isMXPlayerInstalled(this)) {
				((TextView)dialog.findViewById(R.id.playworning_link2a)).setVisibility(View.VISIBLE);
				((TextView)dialog.findViewById(R.id.playworning_link2a)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse(getString(R.string.web_setting_uri_googleplay_mxplayer));
						Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(intent);
					}
				});
			}

			((Button)dialog.findViewById(R.id.playworning_ok_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox nevershow = (CheckBox)dialog.findViewById(R.id.playworning_nevershow);

					if(nevershow.isChecked()) {
						AppSettings.setOsWorning(activity, "false");
					}
					dialog.dismiss();
					progressOk = true;
				}
			});

			dialog.show();
			// Set after show so that progress dialogs requested while the warning is on screen are
			// suppressed. The OK button sets it back to true.
			progressOk = false;
		}
	}

	public File getFileDir() {
		return mFileDir;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// プログレスダイアログ
	//
	////////////////////////////////////////////////////////////////////////////
	public void showProgress() {
		// Does nothing while progressOk is false. Otherwise it creates the shared dialog if needed
		// and shows it only if it is not already showing.
		if (progressOk) {
			if (sProgress == null)
				this.createProgress(R.string.msg_loading);
			if (!sProgress.isShowing())
				sProgress.show();
		}
	}

	public void dismissProgress() {
		if (sProgress != null && sProgress.isShowing()) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached. That case is ignored.
				sProgress.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}
		return;
	}

	protected void createProgress(int msgResID) {
		// If a dialog already exists, msgResID is ignored and the existing message stays. The
		// dialog cannot be cancelled by the user, so it stays up until dismissProgress.
		if (sProgress == null) {
			Log.i("LOGIN","createProgress");
			sProgress = new ProgressDialog(this);
			sProgress.setMessage(getText(msgResID));
			sProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			sProgress.setCancelable(false);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//　ログイン関連
	//
	////////////////////////////////////////////////////////////////////////////
	// ログインできているか（IDとパスがセットされているか）
	public boolean checkLogedIn() {
		// Checks only that a non-empty id and MD5 password are stored locally. The server is not
		// contacted.
		Log.i("TabClickable","checkLogedIn");
		boolean ret = false;
		String id = AppSettings.getIxvitroId(this);
		String md5passwd = AppSettings.getIxvitroMd5Passwd(this);
		if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(md5passwd)) {
			Log.i("TabClickable","loged in");
			ret = true;
			}
		else {
			ret = false;
		}
		return ret;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//　ガラポン認証関連
	//
	////////////////////////////////////////////////////////////////////////////
	// 非同期接続
	public void getGTVAddress(int id) {

		// Records the caller's id as a working bit on garaAuth, then looks up the address with the
		// stored credentials through the no-argument overload.
		if(this.garaAuth == null) {
			this.garaAuth = new IxvitroAuth(this,this);
		}
		this.garaAuth.setWorkingBit(id);
		this.getGTVAddress();
	}

	// 非同期動作したい場合はこの関数を使う
	public void getGTVAddress(int id, String gid, String pw) {

		// The overload called below shows progress again, which does nothing because the dialog is
		// already showing.
		this.showProgress();
		
		if (this.garaAuth == null) {
			this.garaAuth = new IxvitroAuth(this, this);
		}
		garaAuth.setWorkingBit(id);
		this.getGTVAddress(gid,pw);
	}

	public void getGTVAddress() {
		// Uses the locally stored id and MD5 password.
		this.getGTVAddress(AppSettings.getIxvitroId(this),AppSettings.getIxvitroMd5Passwd(this));
	}
	
	public void getGTVAddress(String gid,String md5passwd) {
		
		// The progress shown here is dismissed by loginSuccess or loginError, which garaAuth calls
		// when the lookup completes.
		this.showProgress();
		
		if (this.garaAuth == null) {
			this.garaAuth = new IxvitroAuth(this, this);
		}

		this.garaAuth.getGTVAddress(gid,md5passwd);
	}

	public String getGtvHost() {
		// An empty host, a null allow list and an empty session are the fallbacks when garaAuth is
		// null.
		return garaAuth != null ? garaAuth.getCurrentGtvHost() : "";
	}

	public String[] getAllowHost() {
		return garaAuth != null ? garaAuth.getAllowHosts() : null;
	}

	public String getGtvSession() {
		return garaAuth != null ? garaAuth.getGtvSession() : "";
	}
	
	/**
	 * Sessions kept separately for the TV site and device tabs. Each setter also makes its value
	 * the current session in garaAuth.
	 */
	private String gtvTvSiteSession;
	private String gtvDeviceSession;

	public void setGtvSession(String gtvsession) {
		if(garaAuth != null) {
			garaAuth.setGtvSession(gtvsession);
		}
	}

	// TVSITE と　GTVデバイスの場合双方のgtvセッションを取得する
	public String getGtvExtraSession() {
		String gtv_session = this.getGtvSession();
		if (null == gtvTvSiteSession || null == gtvDeviceSession) {
			return "";
		}

		if (gtvTvSiteSession.equals(gtv_session)) {
			return gtvDeviceSession;
		}else if (gtvDeviceSession.equals(gtv_session)) {
			return gtvTvSiteSession;
		}else {
			return "";
		}
	}
	
	public String getGtvTvSiteSession() {
		return this.gtvTvSiteSession;
	}
	
	public String getGtvDeviceSession() {
		return this.gtvDeviceSession;
	}
	
	public void setGtvTvSiteSession(String gtv_session) {
		this.gtvTvSiteSession = gtv_session;
		this.setGtvSession(gtv_session);
	}

	public void setGtvDeviceSession(String gtvsession) {
		this.gtvDeviceSession = gtvsession;
		this.setGtvSession(gtvsession);
	}
	
	public boolean isAdViewDel() {
		return garaAuth != null ? garaAuth.isAdViewDel() : false;
	}

	public boolean isP2P() {
		return garaAuth != null ? garaAuth.isP2P() : false;
	}

	public double getVersion() {
		return garaAuth != null ? garaAuth.getVersion() : 0;
	}

	public int getDownLimit() {
		// GTVDevice.DEFALUT_DOWN_LIMIT is the fallback when garaAuth is null.
		return garaAuth != null ? garaAuth.getDownLimit() : GTVDevice.DEFALUT_DOWN_LIMIT;
	}

	public String getGtvver() {
		return garaAuth != null ? garaAuth.getGtvver() : null;
	}

	public boolean isGtvLogedin(){
		return garaAuth != null ? garaAuth.isLogedin() : false;
	}

	public boolean isOnline() {
		return garaAuth != null ? garaAuth.isOnline() : false;
	}

	public IxvitroAuth.garaGtvLocation getGtvLocation() {
		return garaAuth != null ? garaAuth.getGtvLocation() : IxvitroAuth.garaGtvLocation.NONE;
	}

	public IxvitroAuth.garaLoginStatus getLoginStatus() {
		return garaAuth != null ? garaAuth.getLoginStatus() : IxvitroAuth.garaLoginStatus.NOT_LOGIN;
	}

	public IxvitroAuth.garaLoginError getLoginError() {
		return garaAuth != null ? garaAuth.getLoginError() : IxvitroAuth.garaLoginError.UNKNOWN_ERROR;
	}

	// Logout
	public void logout() {
		// Replaces the auth object with a fresh instance and restyles the tabs from it. Stored
		// credentials are not touched here, so checkLogedIn still reads them.
		this.garaAuth = new IxvitroAuth(this,this);
		this.setTabButtonClickable();
	}

	
	
	// IxvitroAuth Listnerからのファンクション
	public void changeFragment() {
		// Reloads the fragment added under the tag "ConnectionFragment", and does nothing when no
		// fragment with that tag exists.
		BaseFragment mFragment = (BaseFragment)getSupportFragmentManager().findFragmentByTag("ConnectionFragment");
		if(mFragment != null) {
			mFragment.reload();
		}
	}

	public void connectToGtvDevice() {
		if(this.garaAuth != null) {
			this.garaAuth.connectToGtvDevice();
		}
	}

	@Override
	public void connectionSuccess() {
		Log.i("CONNECT2","connection success");
		// Posted to the main-thread handler so tab views are changed on the UI thread whichever
		// thread calls this. The connection fragment is reloaded only when the Setting tab is
		// current.
		tabViewHandler.post(new Runnable() {
			public void run() {
				setTabButtonClickable();
				if(TabTag.SETTING.equals(mTabHost.getCurrentTabTag())) {
					changeFragment();
				}
			}
		});
	}

	@Override
	public void connectionError() {
		Log.i("CONNECT2","connection error2");
		tabViewHandler.post(new Runnable() {
			public void run() {
				setTabButtonClickable();
				if(TabTag.SETTING.equals(mTabHost.getCurrentTabTag())) {
					changeFragment();
				}
			}
		});
	}

	@Override
	public void loginSuccess() {
		tabViewHandler.post(new Runnable() {
			public void run() {
				dismissProgress();
				setTabButtonClickable();
				// Switches to the TV site tab at most once per flag set in setTabView, clearing
				// the flag after use.
				if(showTvSiteAfterLogin) {
					selectTVSiteTab(null);
					showTvSiteAfterLogin = false;
				}
			}
		});
		// Unlike the posted work, this check runs immediately on the calling thread. The
		// connection fragment is reloaded only when the Setting tab is showing the connection
		// fragment.
		if(TabTag.SETTING.equals(mTabHost.getCurrentTabTag())) {
			if(this.settingFragmentShow == TabTag.STAB_CONNECTION_FLAGMENT) {
				this.changeFragment();
			}
		}
	}
	
	@Override
	public void loginError() {
		Log.i("CONNECT2","login error");
		tabViewHandler.post(new Runnable() {
			public void run() {
				dismissProgress();
				setTabButtonClickable();
			}
		});
		Log.i("P2PServer","location:"+garaAuth.getGtvLocation());
		// When the device was reached over P2P, a failed login asks the P2P service to stop. If
		// that service is not bound yet, the message is held until it connects.
		if(garaAuth.getGtvLocation() == IxvitroAuth.garaGtvLocation.P2P) {
			//P2PService
			Log.i("P2PServer","stop p2p service");
			P2PServiceMsgSend(Message.obtain(null,P2PService.MSG_ID_STOP_P2P_SERVICE,0,0));
		}
	}

	public IxvitroAuth.garaGtvLocation isGtvAddress(String address) {
		// garaAuth is assigned in onCreate and never set to null afterwards, so it is non-null
		// here once onCreate has run.
		return garaAuth.isGtvAddress(address);
	}
}
