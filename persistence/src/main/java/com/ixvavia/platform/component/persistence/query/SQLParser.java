package com.ixvavia.platform.component.persistence.query;

/**
 * Minimal SQL text parsing for the count queries of the DAO page queries.
 */
public class SQLParser {

	/**
	 * The text after the first FROM outside parentheses and quotes, without a trailing ORDER BY
	 * (a count needs no order), e.g. "T LEFT JOIN D ON T.D=D.ID WHERE T.A = $A" for
	 * "SELECT T.* FROM T LEFT JOIN D ON T.D=D.ID WHERE T.A = $A ORDER BY T.B".
	 */
	public static String parseFrom(String sql) {
		String upper = sql.toUpperCase();
		int from = -1;
		int orderBy = -1;
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < upper.length(); i++) {
			char c = upper.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && isKeyword(upper, i, "FROM")) {
				if (from == -1) {
					from = i + 4;
				}
			} else if (!quoted && depth == 0 && from != -1 && isKeyword(upper, i, "ORDER")
					&& upper.substring(i + 5).trim().startsWith("BY")) {
				orderBy = i;
			}
		}
		if (from == -1) {
			throw new IllegalArgumentException("No FROM in SQL: " + sql);
		}
		return (orderBy == -1 ? sql.substring(from) : sql.substring(from, orderBy)).trim();
	}

	private static boolean isKeyword(String sql, int index, String keyword) {
		int end = index + keyword.length();
		return sql.startsWith(keyword, index) && (index == 0 || Character.isWhitespace(sql.charAt(index - 1)))
				&& (end == sql.length() || Character.isWhitespace(sql.charAt(end)));
	}
}
