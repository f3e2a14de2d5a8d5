/*
 * Holds integer result codes passed from PrepareMovieActivity to the movie player as Intent
 * values.
 */
package tv.ixvitro.android.gtv.constant;

/**
 * Movie Result(PrepareMovieActivityのResultCodeをmoviePlayerへ転送するためのIntent定数)
 * 
 */
public class MovieResult {
  // 未処理 or 動画が再生される
  public static final int RESULT_CANCELED = 0;
  
  // 設定値リセットされた
  public static final int RESULT_RESET = 1;
  
  
  /**
   * Equals Android's Activity.RESULT_OK, just as RESULT_CANCELED equals Activity.RESULT_CANCELED.
   */
  public static final int RESULT_OK = -1;
  
  // 動画が正常に再生終了した
  public static final int RESULT_COMPLETE = 2;
  
  // 動画再生途中でアプリへ戻る時
  public static final int RESULT_STOP = 3;
  
  // Prepareエラー(タイムアウトや、認証エラーなど)
  public static final int RESULT_PREPARE_ERROR = 4;
  
  // 終了
  public static final int RESULT_FINISH = 5;
}
