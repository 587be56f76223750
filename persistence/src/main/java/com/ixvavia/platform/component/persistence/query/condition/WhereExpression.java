package com.ixvavia.platform.component.persistence.query.condition;

import com.ixvavia.platform.component.persistence.support.sqlgen.Condition;

/**
 * One condition of a CriteriaQuery: an entity property (dotted for a joined entity, e.g.
 * "dept.name"), an operator and a value.
 */
public class WhereExpression {
	private String property;
	private Condition.OPERATOR operator;
	private Object value;

	public WhereExpression(String property, Condition.OPERATOR operator, Object value) {
		this.property = property;
		this.operator = operator;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public Condition.OPERATOR getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}
}
