/*
 * Null-or-empty string checks; isNotEmpty is exactly the negation of isEmpty.
 */
package tv.ixvitro.android.gtv.utils;

public class StringUtils {
	private StringUtils(){}

	/**
	 * null と空文字列のとき true を返す
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
