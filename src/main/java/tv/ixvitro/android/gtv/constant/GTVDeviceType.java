/*
 * Maps device type code strings to Japanese display labels through a static HashMap that a static
 * initializer fills once. The codes "2" to "5" get their own labels, while both "0" and the
 * UNKNOWN key share JA_UNKNOWN. The file also holds version thresholds and a default download
 * limit as plain constants.
 */
package tv.ixvitro.android.gtv.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * GTV Device Type Format.
 *
 */
public class GTVDeviceType {
  
  /**
   * Private so the class is never instantiated.
   */
  private GTVDeviceType() {
    
  }

  public static final String JA_SECOND = "弐号機";
  public static final String JA_THIRD = "参号機";
  public static final String JA_FOURTH = "四号機";
  public static final String JA_FIFTH = "伍号機";
  public static final String JA_UNKNOWN = "未保有";
  
  public static final String SECOND = "2";
  public static final String THIRD = "3";
  public static final String FOURTH =  "4";
  public static final String FIFTH = "5";
  public static final String ZERO = "0";
  public static final String UNKNOWN = "unknown registkey";

  // GTV HLS加工機能対応バージョン
  public static final double MODULE_HLS_VERSION = 3.131029;
  // GTV 最小対応バージョン
  public static final double MINMUM_VERSION = 3.130806;
  // rtmpe方式サーバ対応バージョン
  public static final double CRTMP_SERVER_VERSION = 3.140601;
  // デフォルトダウン動画最大数
  public static final int DEFAULT_DOWN_LIMIT = 3;
  
  private static final Map<String, String> TYPES = new HashMap<String, String>();
  
  static {
    TYPES.put(SECOND, JA_SECOND);
    TYPES.put(THIRD, JA_THIRD);
    TYPES.put(FOURTH, JA_FOURTH);
    TYPES.put(FIFTH, JA_FIFTH);
    TYPES.put(UNKNOWN, JA_UNKNOWN);
    TYPES.put(ZERO, JA_UNKNOWN);
  }
  
  /**
   * Returns null for any key not put in the map above, null included.
   */
  public static String get(String key) {
    return TYPES.get(key);
  }
 
}
