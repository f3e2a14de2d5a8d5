/*
 * Holds SharedPreferences key names and the package name as static string constants.
 */
package tv.ixvitro.android.gtv.constant;

/**
 * SharedPreference Key定数.
 *
 */
public class Key {

  /**
   * Same value as the package of the R class imported elsewhere in the app.
   */
  public static final String PACKAGE_NAME = "tv.ixvitro.android.gtv";
  
  /**
   * Keys for the stored ID and its plain and MD5 passwords; ConnectionConfirmationFragment clears
   * all three after a failed login.
   */
  public static final String PREF_IXVITRO_ID = "pref_ixvitro_id";
  public static final String PREF_IXVITRO_PASSWD = "pref_ixvitro_passwd";
  public static final String PREF_IXVITRO_MD5_PASSWD = "pref_ixvitro_md5_passwd";
  public static final String PREF_IXVITRO_DEV = "pref_ixvitro_dev";
  public static final String PREF_DOWN_VIDEO_PLAYER = "pref_down_video_player";
  public static final String PREF_DOWN_VIDEO_WORNING = "pref_down_video_worning";
  
  public static final String PREF_STREAMING_VIDEO_PLAYER = "pref_video_player";
  public static final String PREF_STREAMING_VIDEO_WORNING = "pref_video_worning";
  
  public static final String PREF_STREAMING_VIDEO_FLASH = "pref_flash_video";
  
  public static final String PREF_OS_WORNING = "pref_os_worning";
  
  
  public static final String GTV_SESSION = "gtv_session";
  public static final String GTV_DEVICE = "gtv_device";
  
  /**
   * Private so the class is never instantiated.
   */
  private Key() {

  }
}
