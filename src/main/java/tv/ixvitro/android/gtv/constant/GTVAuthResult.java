package tv.ixvitro.android.gtv.constant;

/**
 * GTV Device Authentication Result.
 *
 */
public class GTVAuthResult {
  
  /**
   * These codes differ from IxvitroWebAuthResult: here 0 means failure, 1 success, and the
   * wrong-ID, wrong-password and unknown-user codes are 100, 200 and 300.
   */
  private GTVAuthResult() {
    
  }
  
  // 失敗
  public static final int FAILED = 0;
  // 成功
  public static final int SUCCESS = 1;
  // ユーザーが存在しない.
  public static final int USER_INVALID = 300;
  // IxvitroID間違い
  public static final int WRONG_ID = 100;
  // パスワード間違い
  public static final int WRONG_PASSWD = 200;
}
