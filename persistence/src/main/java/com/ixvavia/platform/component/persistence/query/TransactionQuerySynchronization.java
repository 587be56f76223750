/*
 * Brackets each query and update: before execution it suspends the entity manager's transaction,
 * and afterwards it resumes it. Both steps happen only when the entity-manager factory's builder
 * is not container managed. The update callbacks delegate to the query callbacks, so both kinds
 * behave the same. A suspend must therefore be matched by the later resume.
 */
package com.ixvavia.platform.component.persistence.query;

/**
 * 事务过程中查询同步实现
 * 
 */
public class TransactionQuerySynchronization implements QuerySynchronization {


	@Override
	public void beforeExecuteQuery(final SQLQuery query) {
		if(!query.getEntityManager().getEntityManagerFactory().getEntityManagerFactoryBuilder().isContainerManaged()){
			query.getEntityManager().suspendTransaction();
		}
	}

	@Override
	public void beforeExecuteUpdate(final SQLQuery query) {
		this.beforeExecuteQuery(query);
	}

	@Override
	public void afterExecuteQuery(final SQLQuery query,final boolean success) {
		if(!query.getEntityManager().getEntityManagerFactory().getEntityManagerFactoryBuilder().isContainerManaged()){
			query.getEntityManager().resumeTransaction();
		}		
	}

	@Override
	public void afterExecuteUpdate(final SQLQuery query,final boolean success) {
		this.afterExecuteQuery(query, success);

	}

}
