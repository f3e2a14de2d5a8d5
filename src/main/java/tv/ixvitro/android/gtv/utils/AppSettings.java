package tv.ixvitro.android.gtv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings{
		
	private AppSettings(){}
	
	public static String getIxvitroId(Context ctx){
		return getDefaultSharedPreferences(ctx).getString("pref_ixvitro_id", "");
	}
	public static void setIxvitroId(Context ctx, String id){
		getDefaultSharedPreferences(ctx).edit().putString("pref_ixvitro_id", id).commit();
	}
	public static void removeIxvitroId(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove("pref_ixvitro_id").commit();
	}
	
	public static String getIxvitroMd5Passwd(Context ctx){
		return getDefaultSharedPreferences(ctx).getString("pref_ixvitro_md5_passwd", "");
	}
	public static void setIxvitroMd5Passwd(Context ctx, String md5Passwd){
		getDefaultSharedPreferences(ctx).edit().putString("pref_ixvitro_md5_passwd", md5Passwd).commit();
	}
	public static void removeIxvitroMd5Passwd(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove("pref_ixvitro_md5_passwd").commit();
	}
	
	public static String getIxvitroPasswd(Context ctx){
		return getDefaultSharedPreferences(ctx).getString("pref_ixvitro_passwd", "");
	}
	public static void setIxvitroPasswd(Context ctx, String passwd){
		getDefaultSharedPreferences(ctx).edit().putString("pref_ixvitro_passwd", passwd).commit();
	}
	public static void removeIxvitroPasswd(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove("pref_ixvitro_passwd").commit();
	}

	public static String getIxvitroDev(Context ctx){
		return getDefaultSharedPreferences(ctx).getString("pref_ixvitro_dev", "");
	}
	public static void setIxvitroDev(Context ctx, String passwd){
		getDefaultSharedPreferences(ctx).edit().putString("pref_ixvitro_dev", passwd).commit();
	}
	public static void removeIxvitroDev(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove("pref_ixvitro_dev").commit();
	}
	
	public static String getVideoPlayer(Context ctx){
		return getDefaultSharedPreferences(ctx).getString("pref_video_player", "");
	}
	public static void setVideoPlayer(Context ctx, String passwd){
		getDefaultSharedPreferences(ctx).edit().putString("pref_video_player", passwd).commit();
	}
	public static void removeVideoPlayer(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove("pref_video_player").commit();
	}

	public static String getOsWorning(Context ctx){
		return getDefaultSharedPreferences(ctx).getString("pref_os_worning", "");
	}
	public static void setOsWorning(Context ctx, String data){
		getDefaultSharedPreferences(ctx).edit().putString("pref_os_worning", data).commit();
	}
	public static void removeOsWorning(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove("pref_os_worning").commit();
	}
	public static String getVideoWorning(Context ctx){
		return getDefaultSharedPreferences(ctx).getString("pref_video_worning", "");
	}
	public static void setVideoWorning(Context ctx, String data){
		getDefaultSharedPreferences(ctx).edit().putString("pref_video_worning", data).commit();
	}
	public static void removeVideoWorning(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove("pref_video_worning").commit();
	}
	public static String getFlashVideo(Context ctx){
		return getDefaultSharedPreferences(ctx).getString("pref_flash_video", "");
	}
	public static void setFlashVideo(Context ctx, String data){
		getDefaultSharedPreferences(ctx).edit().putString("pref_flash_video", data).commit();
	}
	public static void removeFlashVideo(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove("pref_flash_video").commit();
	}

	public static String getDownVideoPlayer(Context ctx){
		return getDefaultSharedPreferences(ctx).getString("pref_down_video_player", "");
	}
	public static void setDownVideoPlayer(Context ctx, String data){
		getDefaultSharedPreferences(ctx).edit().putString("pref_down_video_player", data).commit();
	}
	public static void removeDownVideoPlayer(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove("pref_down_video_player").commit();
	}
	public static String getDownVideoWorning(Context ctx){
		return getDefaultSharedPreferences(ctx).getString("pref_down_video_worning", "");
	}
	public static void setDownVideoWorning(Context ctx, String data){
		getDefaultSharedPreferences(ctx).edit().putString("pref_down_video_worning", data).commit();
	}
	public static void removeDownVideoWorning(Context ctx){
		getDefaultSharedPreferences(ctx).edit().remove("pref_down_video_worning").commit();
	}

	private static SharedPreferences getDefaultSharedPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
    public static int getApiVer(String gtvver){
    	int ver = 0;
    	if("3".equals(gtvver) || "3".equals(gtvver) ||
    	   "4".equals(gtvver) || "4".equals(gtvver) ||
    	   "5".equals(gtvver) || "5".equals(gtvver)){
    		ver = 3;
    	}else if("2".equals(gtvver) || "2".equals(gtvver)){
    		ver = 2;
    	}
    	return ver;
    }
	
	
}
