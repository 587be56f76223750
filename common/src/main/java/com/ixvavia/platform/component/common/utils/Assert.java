/*
 * Argument checks that throw IllegalArgumentException with a fixed message when a check fails;
 * hasText delegates to StringUtils, so text made only of whitespace fails as well as null and
 * empty text.
 */
package com.ixvavia.platform.component.common.utils;

/**
 * 参数断言, 不满足时抛出 IllegalArgumentException
 */
public class Assert {

	public static void hasText(String text) {
		if (!StringUtils.isNotNullAndBlank(text)) {
			throw new IllegalArgumentException("[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
		}
	}

	public static void notNull(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("[Assertion failed] - this argument is required; it must not be null");
		}
	}
}
