package tv.ixvitro.android.gtv.constant;

/**
 * アプリ内定数
 *
 */
public class AppConstant {

  //OSバージョンアップ警告出力オフライン閾値
  public static final int WORNING_API_VER = 18;
}
