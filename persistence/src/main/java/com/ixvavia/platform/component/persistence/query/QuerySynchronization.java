package com.ixvavia.platform.component.persistence.query;

/**
 * Hooks around SQLQuery execution, called before and after each update and each query.
 */
public interface QuerySynchronization {

	/**
	 * Called before executeUpdate
	 * 
	 * @param query
	 */
	void beforeExecuteUpdate(SQLQuery query);

	/**
	 * Called before executeQuery
	 * 
	 * @param query
	 */
	void beforeExecuteQuery(SQLQuery query);

	/**
	 * Called after executeUpdate
	 * 
	 * @param query
	 * @param resultState
	 */
	void afterExecuteUpdate(SQLQuery query, boolean resultState);

	/**
	 * Called after executeQuery
	 * 
	 * @param query
	 * @param resultState
	 */
	void afterExecuteQuery(SQLQuery query, boolean resultState);

}
