/*
 * A lifecycle hook that releases the query's connection after each query or update, whether or not
 * it succeeded, unless the entity transaction is still active; in that case the connection stays
 * open for the transaction's later statements.
 */
package com.ixvavia.platform.component.persistence.query;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关闭数据库连接的默认实现，事务未激活时关闭连接
 * 
 */
public class ConnectionQuerySynchronization implements QuerySynchronization {

	private Logger logger = LoggerFactory.getLogger(ConnectionQuerySynchronization.class);

	public void beforeExecuteQuery(SQLQuery query) {

	}

	public void beforeExecuteUpdate(SQLQuery query) {

	}

	public void afterExecuteQuery(SQLQuery query, boolean success) {
		if (!query.getEntityManager().getEntityManagerFactory().getEntityTransaction().isActive()) {
			try {
				// A failed close is logged and its stack trace printed, but the exception is not
				// rethrown.
				query.closeConnection();
			} catch (SQLException e) {
				logger.error(new StringBuilder("Connection no close!(")
						.append(query.getName()).append(")").toString());
				e.printStackTrace();
			}
		} else {
			logger.debug(new StringBuilder("Connection no close!(")
					.append(query.getName()).append(")").toString());
		}
	}

	public void afterExecuteUpdate(SQLQuery query, boolean success) {
		afterExecuteQuery(query, success);
	}
}
