/*
 * Holds a single log tag constant, E, with no instances.
 */
package tv.ixvitro.android.gtv.constant;

/**
 * ログタグ.
 *
 */
public class Tag {
  
  private Tag() {
    
  }

  public static final String E = "ixvitro";
}
