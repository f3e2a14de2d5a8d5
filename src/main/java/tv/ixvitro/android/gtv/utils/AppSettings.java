/*
 * Static accessors over the app's default SharedPreferences, one get/set/remove trio per stored
 * string, plus a mapping from a device type string to an API level. Every getter returns an empty
 * string when its key is absent, so callers cannot tell an unset value from a stored empty one.
 * Setters and removers use commit(), which writes synchronously on the calling thread, and its
 * success flag is discarded. Nothing is cached here; each call fetches the preferences again from
 * the given Context, so any Context of the app sees the same values.
 */
package tv.ixvitro.android.gtv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import tv.ixvitro.android.gtv.constant.GTVDeviceType;
import tv.ixvitro.android.gtv.constant.Key;

public class AppSettings{
		
	/**
	 * Private constructor: with only static members, the class is not meant to be instantiated
	 * from outside.
	 */
	private AppSettings(){}
	
	/**
	 * Returns the stored id, or an empty string if none has been set or it was removed.
	 */
	public static String getIxvitroId(Context ctx){
		return getDefaultSharedPreferences(ctx).getString(Key.PREF_IXVITRO_ID, "");
	}
	public static void setIxvitroId(Context ctx, String id){
		getDefaultSharedPreferences(ctx).edit().putString(Key.PREF_IXVITRO_ID, id).commit();
	}
	public static void removeIxvitroId(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove(Key.PREF_IXVITRO_ID).commit();
	}
	
	/**
	 * The string is stored and returned exactly as the caller passes it; no hashing happens in
	 * this method.
	 */
	public static String getIxvitroMd5Passwd(Context ctx){
		return getDefaultSharedPreferences(ctx).getString(Key.PREF_IXVITRO_MD5_PASSWD, "");
	}
	public static void setIxvitroMd5Passwd(Context ctx, String md5Passwd){
		getDefaultSharedPreferences(ctx).edit().putString(Key.PREF_IXVITRO_MD5_PASSWD, md5Passwd).commit();
	}
	public static void removeIxvitroMd5Passwd(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove(Key.PREF_IXVITRO_MD5_PASSWD).commit();
	}
	
	/**
	 * Kept under a separate key from the MD5 value, so removing one leaves the other in place.
	 */
	public static String getIxvitroPasswd(Context ctx){
		return getDefaultSharedPreferences(ctx).getString(Key.PREF_IXVITRO_PASSWD, "");
	}
	public static void setIxvitroPasswd(Context ctx, String passwd){
		getDefaultSharedPreferences(ctx).edit().putString(Key.PREF_IXVITRO_PASSWD, passwd).commit();
	}
	public static void removeIxvitroPasswd(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove(Key.PREF_IXVITRO_PASSWD).commit();
	}

	public static String getIxvitroDev(Context ctx){
		return getDefaultSharedPreferences(ctx).getString(Key.PREF_IXVITRO_DEV, "");
	}
	public static void setIxvitroDev(Context ctx, String passwd){
		getDefaultSharedPreferences(ctx).edit().putString(Key.PREF_IXVITRO_DEV, passwd).commit();
	}
	public static void removeIxvitroDev(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove(Key.PREF_IXVITRO_DEV).commit();
	}
	
	/**
	 * The streaming player choice and getVideoWorning use their own keys, independent of the
	 * download player keys further down.
	 */
	public static String getVideoPlayer(Context ctx){
		return getDefaultSharedPreferences(ctx).getString(Key.PREF_STREAMING_VIDEO_PLAYER, "");
	}
	public static void setVideoPlayer(Context ctx, String passwd){
		getDefaultSharedPreferences(ctx).edit().putString(Key.PREF_STREAMING_VIDEO_PLAYER, passwd).commit();
	}
	public static void removeVideoPlayer(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove(Key.PREF_STREAMING_VIDEO_PLAYER).commit();
	}

	public static String getOsWorning(Context ctx){
		return getDefaultSharedPreferences(ctx).getString(Key.PREF_OS_WORNING, "");
	}
	public static void setOsWorning(Context ctx, String data){
		getDefaultSharedPreferences(ctx).edit().putString(Key.PREF_OS_WORNING, data).commit();
	}
	public static void removeOsWorning(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove(Key.PREF_OS_WORNING).commit();
	}
	public static String getVideoWorning(Context ctx){
		return getDefaultSharedPreferences(ctx).getString(Key.PREF_STREAMING_VIDEO_WORNING, "");
	}
	public static void setVideoWorning(Context ctx, String data){
		getDefaultSharedPreferences(ctx).edit().putString(Key.PREF_STREAMING_VIDEO_WORNING, data).commit();
	}
	public static void removeVideoWorning(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove(Key.PREF_STREAMING_VIDEO_WORNING).commit();
	}
	public static String getFlashVideo(Context ctx){
		return getDefaultSharedPreferences(ctx).getString(Key.PREF_STREAMING_VIDEO_FLASH, "");
	}
	public static void setFlashVideo(Context ctx, String data){
		getDefaultSharedPreferences(ctx).edit().putString(Key.PREF_STREAMING_VIDEO_FLASH, data).commit();
	}
	public static void removeFlashVideo(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove(Key.PREF_STREAMING_VIDEO_FLASH).commit();
	}

	/**
	 * Download-side counterparts of the streaming player keys; setting one of them does not change
	 * the other.
	 */
	public static String getDownVideoPlayer(Context ctx){
		return getDefaultSharedPreferences(ctx).getString(Key.PREF_DOWN_VIDEO_PLAYER, "");
	}
	public static void setDownVideoPlayer(Context ctx, String data){
		getDefaultSharedPreferences(ctx).edit().putString(Key.PREF_DOWN_VIDEO_PLAYER, data).commit();
	}
	public static void removeDownVideoPlayer(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove(Key.PREF_DOWN_VIDEO_PLAYER).commit();
	}
	public static String getDownVideoWorning(Context ctx){
		return getDefaultSharedPreferences(ctx).getString(Key.PREF_DOWN_VIDEO_WORNING, "");
	}
	public static void setDownVideoWorning(Context ctx, String data){
		getDefaultSharedPreferences(ctx).edit().putString(Key.PREF_DOWN_VIDEO_WORNING, data).commit();
	}
	public static void removeDownVideoWorning(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove(Key.PREF_DOWN_VIDEO_WORNING).commit();
	}

	/**
	 * Single lookup point for the preferences, so every accessor reads and writes the same default
	 * store for the Context's package.
	 */
	private static SharedPreferences getDefaultSharedPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
    /**
     * Maps a device type string to an API level: THIRD, FOURTH or FIFTH give 3, SECOND gives 2,
     * and anything else, including null or an unknown value, gives 0. Because equals is called on
     * the constants, a null argument does not throw. Example: getApiVer(GTVDeviceType.FOURTH)
     * takes the first branch and returns 3.
     */
    public static int getApiVer(String gtvver){
    	int ver = 0;
    	if(GTVDeviceType.THIRD.equals(gtvver) ||
    	   GTVDeviceType.FOURTH.equals(gtvver) ||
    	   GTVDeviceType.FIFTH.equals(gtvver)){
    		ver = 3;
    	}else if(GTVDeviceType.SECOND.equals(gtvver)){
    		ver = 2;
    	}
    	return ver;
    }
	
	
}
