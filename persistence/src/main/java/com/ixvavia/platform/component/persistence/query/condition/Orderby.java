package com.ixvavia.platform.component.persistence.query.condition;

/**
 * One ORDER BY item of a CriteriaQuery: an entity property and "asc" or "desc".
 */
public class Orderby {
	private String property;
	private String sort;

	public Orderby(String property, String sort) {
		this.property = property;
		this.sort = sort;
	}

	public String getProperty() {
		return property;
	}

	public String getSort() {
		return sort;
	}
}
