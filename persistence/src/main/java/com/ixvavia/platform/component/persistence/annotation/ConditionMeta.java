/*
 * Mutable holder for one query condition: operator, column alias, column name and bound value.
 * toConditionName derives the column reference that the condition uses, and toString returns the
 * same text.
 */
package com.ixvavia.platform.component.persistence.annotation;

import com.ixvavia.platform.component.persistence.support.sqlgen.Condition.OPERATOR;

public class ConditionMeta {
	private OPERATOR operator;
	private String alias;
	private String name;
	private Object value;
	
	public OPERATOR getOperator() {
		return operator;
	}
	public void setOperator(OPERATOR operator) {
		this.operator = operator;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String columnAlias) {
		this.alias = columnAlias;
	}
	public String getName() {
		return name;
	}
	public void setName(String columnName) {
		this.name = columnName;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object columnValue) {
		this.value = columnValue;
	}
	
	/**
	 * A non-blank alias wins over name. Only the part after the first dot is upper-cased:
	 * "t.userName" becomes "t.USERNAME", "a.b.c" becomes "a.B.C", and "code" becomes "CODE". With
	 * a blank alias, name is returned unchanged; if name is also null, new StringBuilder(null)
	 * throws a NullPointerException.
	 */
	public String toConditionName() {
		if(alias != null && alias.trim().length() > 0) {
			int index = alias.indexOf(".");
			if(index != -1) {
				return new StringBuilder(alias.substring(0, index)).append(".").
						append(alias.substring(index + 1).toUpperCase()).toString();
			} else {
				return new StringBuilder(alias.toUpperCase()).toString();
			}
		} else {
			return new StringBuilder(name).toString();
		}		
	}
	@Override
	public String toString() {
		return toConditionName();
	}
	
	
}
