package com.ixvavia.platform.component.persistence.query;

/**
 * One field-result of an entity-result: the entity field filled from a result-set column.
 */
public class FieldResultMapping {
	private String name;
	private String column;

	public FieldResultMapping(String name, String column) {
		this.name = name;
		this.column = column;
	}

	public String getName() {
		return name;
	}

	public String getColumn() {
		return column;
	}
}
