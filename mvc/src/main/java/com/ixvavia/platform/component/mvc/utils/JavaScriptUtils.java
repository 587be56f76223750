package com.ixvavia.platform.component.mvc.utils;

/**
 * Encodes text as JavaScript's escape() does, so the page restores it with unescape().
 */
public class JavaScriptUtils {

	private static final String UNESCAPED = "@*_+-./";

	/**
	 * Letters, digits and @*_+-./ stay; other characters below 256 become %XX, the rest %uXXXX.
	 * For example "a b" gives "a%20b".
	 */
	public static String escape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() * 3);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| UNESCAPED.indexOf(c) != -1) {
				sb.append(c);
			} else if (c < 256) {
				sb.append('%').append(String.format("%02X", (int) c));
			} else {
				sb.append("%u").append(String.format("%04X", (int) c));
			}
		}
		return sb.toString();
	}
}
