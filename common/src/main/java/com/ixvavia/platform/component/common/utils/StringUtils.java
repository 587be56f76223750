/*
 * String checks and small wrappers over MessageFormat and commons-lang; how null input is handled
 * is described on each method.
 */
package com.ixvavia.platform.component.common.utils;

import java.text.MessageFormat;

/**
 * 字符串工具类
 */
public class StringUtils {

	/** 非null且去掉首尾空白后不为空 */
	public static boolean isNotNullAndBlank(String str) {
		// trim removes chars up to U+0020, so text made only of spaces, tabs or newlines counts as
		// blank.
		return str != null && str.trim().length() > 0;
	}

	/** 为null或去掉首尾空白后为空 */
	public static boolean isNullOrBlank(String str) {
		return !isNotNullAndBlank(str);
	}

	public static boolean isNotNull(String str) {
		return str != null;
	}

	/** 数组中是否有与value相等(区分大小写)的元素 */
	public static boolean isContains(String[] values, String value) {
		if (values == null) {
			return false;
		}
		for (String v : values) {
			// A null value matches a null element, so isContains({"a", null}, null) is true.
			if (v == null ? value == null : v.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** 依次连接各字符串, null 按 "null" 连接 */
	public static String concat(String... strs) {
		StringBuilder sb = new StringBuilder();
		if (strs != null) {
			for (String str : strs) {
				// StringBuilder appends null as "null", so concat("a", null) gives "anull"; a null
				// array gives "".
				sb.append(str);
			}
		}
		return sb.toString();
	}

	/** 以 MessageFormat 的方式格式化, 如 "a {0}" */
	public static String format(String pattern, Object[] params) {
		// Without params the pattern is returned as it is, quotes and braces included; with params
		// MessageFormat applies, where "{0}" is replaced and single quotes escape text.
		if (pattern == null || params == null || params.length == 0) {
			return pattern;
		}
		return MessageFormat.format(pattern, params);
	}

	public static String substringAfterLast(String str, String separator) {
		// commons-lang returns "" when the separator does not occur, and substringBeforeLast below
		// returns the whole string in that case.
		return org.apache.commons.lang.StringUtils.substringAfterLast(str, separator);
	}

	public static String substringBeforeLast(String str, String separator) {
		return org.apache.commons.lang.StringUtils.substringBeforeLast(str, separator);
	}
}
