/*
 * Repairs strings whose UTF-8 bytes were decoded as ISO-8859-1, by turning the chars back into
 * bytes and decoding those bytes strictly as UTF-8.
 */
package com.ixvavia.platform.component.common.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * 编码转换工具类
 */
public class ChangeUtils {

	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * 把按 ISO-8859-1 解码得到的 UTF-8 参数值还原. 含 ISO-8859-1 以外字符(已正确解码)或还原后不是合法 UTF-8 的值原样返回.
	 */
	public static String changeToUTF8(String str) {
		// canEncode is true only when every char lies in U+0000..U+00FF; any other string could
		// not come from an ISO-8859-1 decode, so it is returned untouched.
		if (str == null || !ISO_8859_1.newEncoder().canEncode(str)) {
			return str;
		}
		try {
			// Example: "Ã©" gives the bytes C3 A9 and decodes to "é"; a lone "é" gives the byte
			// E9, which REPORT turns into an exception, so that string comes back unchanged.
			return UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(str.getBytes(ISO_8859_1)))
					.toString();
		} catch (CharacterCodingException e) {
			return str;
		}
	}
}
