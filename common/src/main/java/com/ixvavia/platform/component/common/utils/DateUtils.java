/*
 * Parses date text against a fixed list of formats, converts Date values to the java.sql types,
 * and formats dates as text; each converter returns null for a null date.
 */
package com.ixvavia.platform.component.common.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "HH:mm:ss" };

	/** 依次按常用格式解析日期字符串 */
	public static Date parseDate(String str) throws ParseException {
		// Whitespace is trimmed and each pattern is tried in the listed order with strict parsing;
		// the first pattern that parses wins, and a ParseException is thrown when none does.
		return org.apache.commons.lang.time.DateUtils.parseDateStrictly(str.trim(), PATTERNS);
	}

	public static java.sql.Date toSqlDate(Date date) {
		return date == null ? null : new java.sql.Date(date.getTime());
	}

	public static Timestamp toTimestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	/** 按 pattern 格式化日期, date 为 null 时返回 null */
	public static String formatDate(Date date, String pattern) {
		// A new SimpleDateFormat is made on each call, because instances hold parse state and must
		// not be shared between threads.
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
