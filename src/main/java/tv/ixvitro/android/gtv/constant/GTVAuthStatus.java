package tv.ixvitro.android.gtv.constant;

/**
 * Auth API の結果定数.
 *
 */
public class GTVAuthStatus {
  
  /**
   * Here 100 means a bad parameter, while GTVAuthResult uses 100 for a wrong ID.
   */
  private GTVAuthStatus() {
    
  }
  
  // 成功
  public static final int SUCCESS = 1;
  
  // パラメータ不正
  public static final int ERROR_PARAM = 100;
  
  // 同期エラー
  public static final int ERROR_SYNC = 200;

}
