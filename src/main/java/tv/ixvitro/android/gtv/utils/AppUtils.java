/*
 * Device and package checks, plus an Intent builder for handing a video to another app. Version
 * checks compare Build.VERSION.SDK_INT against fixed API levels, package checks scan the whole
 * installed-application list from PackageManager, and getVersionName asks PackageManager about
 * Key.PACKAGE_NAME. The methods share no state and can be called in any order.
 */
package tv.ixvitro.android.gtv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.List;

import tv.ixvitro.android.gtv.constant.Key;

public class AppUtils {
	/**
	 * True only on API 18 (JELLY_BEAN_MR2) exactly; both earlier and later releases return false.
	 */
	public static boolean checkInternalVideoNg(){
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * mxplayerがインストールされていたらtrue。そうでなければfalseを返す
	 */
	public static boolean isMXPlayerInstalled(Activity mActivity) {
        // Linear scan of every installed app; the first exact package-name match stops the loop.
        PackageManager packageManager = mActivity.getPackageManager();
        List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
        boolean install = false;
        for (ApplicationInfo info : list) {
          if ("com.mxtech.videoplayer.ad".equals(info.packageName)) {
            install = true;
            break;
          }
        } 
        return install;
	}
	/**
	 * JELLY_BEAN_MR2以前でflashプレイヤーがインストールされていたらtrueを返す
	 */
	public static boolean isFlashPlayerInstalled(Activity mActivity) {
		boolean install = false;
		// Above API 18 the list is never scanned, and the method logs and returns false.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			PackageManager packageManager = mActivity.getPackageManager();
			List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
		
			for (ApplicationInfo info : list) {
				if ("com.adobe.flashplayer".equals(info.packageName)) {
					install = true;
					Log.i("FLASHVER", "flash ok");
					break;
				}
			} 
			if(!install){
				Log.i("FLASHVER", "flash not installed");
			}
		}else{
			Log.i("FLASHVER", "android version false");
		}
		return install;
	}

	
	public static String getVersionName(Context ctx) {
		String versionName = null;
		PackageInfo pinfo;

		try {
			// Looks up Key.PACKAGE_NAME rather than ctx.getPackageName(), so the result is that
			// package's versionName, or null if it is not installed.
			pinfo = ctx.getPackageManager().getPackageInfo(Key.PACKAGE_NAME, PackageManager.GET_META_DATA);
			versionName = pinfo.versionName;
		} catch (NameNotFoundException e) {
			// 見つからなければnullを返す
		}
		return versionName;
	}
	/**
	 * KITKAT以降ならtrueを返す
	 */
	public static boolean isCurrentPositionFail(){
		// True from API 19 (KITKAT) upward, false below it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 外部プレイヤー用のIntent
	 */
	public static Intent getExternalIntent(Uri videouri, String title, int starttime){
		String vtype = "video/mp4";
		Intent intent = new Intent(Intent.ACTION_VIEW, videouri);
		// setDataAndType sets the URI and the fixed video/mp4 type together; calling setType alone
		// would clear the data URI that the constructor set.
		intent.setDataAndType(videouri, vtype);
		intent.putExtra("title", title);
		intent.putExtra("secure_uri", true);
		// Boxed as Byte so the extra is stored as a byte rather than an int; position goes in as
		// the int starttime, unchanged.
		Byte decode_mode = 2;
		intent.putExtra("decode_mode", decode_mode);
		intent.putExtra("position", starttime);


		return intent;
	}

	/** Closes a stream or reader, if there is one; a failure to close is only logged. */
	public static void close(java.io.Closeable in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}
}
