package tv.ixvitro.android.gtv.constant;

/**
 *ConvList2 API result status constant.
 *
 */
public class GTVConvListResult {
  
  /**
   * MAX_RESULT_ROW is a row count, not a status; among the statuses, 1 is success and 0 is an auth
   * failure.
   */
  private GTVConvListResult() {
    
  }
  // 一度の表示上限
  public static final int MAX_RESULT_ROW = 100;
  
  // 成功
  public static final int SUCCESS = 1;

  // 認証失敗
  public static final int ERROR_AUTH = 0;
  
  // 致命的失敗
  public static final int ERROR_FATAL = -1;

}
