/*
 * Mutable holder for a dynamic query. It keeps where expressions and order-by items in the order
 * they were appended, plus the entity class name. DAOSupport passes it to DynamicQuerySQLTemplate
 * to build the SQL.
 */
package com.ixvavia.platform.component.persistence.query.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态查询定义
 * 
 */
public class CriteriaQuery {

	private List<WhereExpression> exprs = new ArrayList<WhereExpression>();
	private List<Orderby> orderbys = new ArrayList<Orderby>();
	/**
	 * The entity class is kept by name as a String, not as a Class.
	 */
	private String entityClass;

	public List<WhereExpression> getExprs() {
		return exprs;
	}

	public void appendExpr(final WhereExpression expr) {
		this.exprs.add(expr);
	}

	public List<Orderby> getOrderbys() {
		return orderbys;
	}

	public void appendOrder(final Orderby orderby) {
		this.orderbys.add(orderby);
	}

	public String getEntityClass() {
		return entityClass;
	}

	public void setEntityClass(final String entityClass) {
		this.entityClass = entityClass;
	}

}
