package tv.ixvitro.android.gtv.constant;

/**
 * Ixvitro Web Authentication Result.
 *
 */
public class IxvitroWebAuthResult {
  
  /**
   * In this set 0 means success, unlike GTVAuthResult where 0 is failure, so the two must not be
   * mixed.
   */
  private IxvitroWebAuthResult() {
    
  }
  
  // 成功
  public static final int SUCCESS = 0;
  // サーバエラー
  public static final int ERROR = 1;
  // JSONエラー
  public static final int JSON_ERROR = 2;
  // IxvitroID間違い
  public static final int WRONG_ID = 211;
  // パスワード間違い
  public static final int WRONG_PASSWD = 212;
  //ユーザーが存在しない
  public static final int USER_INVALID = 213;
  //対応無しデバイス
  public static final int DEV_ID_FAIL = 101;
}
