package com.ixvavia.platform.component.transaction;

/**
 * Default {@link javax.persistence.EntityTransaction} implementation backed by the
 * transaction manager of a {@link TransactionManagerFactory}.
 */
public class DefaultTransactionManager extends EntityTransactionImpl {

	/**
	 * Takes its transaction manager from the factory; all behaviour is inherited unchanged.
	 */
	public DefaultTransactionManager(TransactionManagerFactory factory) {
		super(factory);
	}

}
