package com.ixvavia.platform.component.persistence.support.sqlgen;

/**
 * A condition on one column, written as a SQL template with a placeholder named after the
 * column: "NAME = $NAME", or "ID IN #ID#" for IN (the
 * list placeholder is expanded to "(?, ?, ...)").
 */
public class Condition {

	public enum OPERATOR {
		EQUAL("="), NOT_EQUAL("<>"), GREATER(">"), GREATER_EQUAL(">="), LESS("<"), LESS_EQUAL("<="), LIKE("LIKE"), IN(
				"IN");

		private String operator;

		OPERATOR(String operator) {
			this.operator = operator;
		}

		public String toString() {
			return operator;
		}
	}

	private String columnName;

	private OPERATOR operator;

	public Condition(String columnName, OPERATOR operator) {
		this.columnName = columnName;
		this.operator = operator;
	}

	public String getSQLTemplateString() {
		StringBuilder sql = new StringBuilder(columnName).append(" ").append(operator).append(" ");
		if (operator == OPERATOR.IN) {
			return sql.append("#").append(columnName.toUpperCase()).append("#").toString();
		}
		return sql.append("$").append(columnName.toUpperCase()).toString();
	}
}
