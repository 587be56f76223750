package com.ixvavia.platform.component.persistence.annotation;

/**
 * An @Order read from an entity field: the qualified column, its index and its sort type.
 */
public class OrderMeta {
	private String columnName;
	private int index;
	private String sortType;

	public OrderMeta(String columnName, int index, String sortType) {
		this.columnName = columnName;
		this.index = index;
		this.sortType = sortType;
	}

	public int getIndex() {
		return index;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getSortType() {
		return sortType;
	}
}
