/*
 * Entity manager that registers query synchronizations when it is built and blocks every
 * transaction method when the factory's builder reports container-managed mode. In
 * application-managed mode, getTransaction returns the factory's entity transaction, and
 * joinTransaction, suspendTransaction and resumeTransaction cast that transaction to
 * EntityTransactionImpl and delegate to it. Each of these four methods first calls checkClosed.
 */
package com.ixvavia.platform.component.persistence;

import com.ixvavia.platform.component.persistence.query.CacheQuerySynchronization;
import com.ixvavia.platform.component.persistence.query.ConnectionQuerySynchronization;
import com.ixvavia.platform.component.persistence.query.TransactionQuerySynchronization;
import com.ixvavia.platform.component.transaction.EntityTransactionImpl;

import javax.persistence.EntityTransaction;

/**
 * 实体管理器实现类
 * 
 * 
 */
public class EntityManagerImpl extends EntityManagerExt {

    public EntityManagerImpl(EntityManagerFactoryImpl emFactory) {
        super(emFactory);

        // TransactionQuerySynchronization is registered only in application-managed mode. The
        // cache and connection synchronizations below are registered in every mode, after the
        // transaction one when it is present.
        if (!getEntityManagerFactory().getEntityManagerFactoryBuilder()
                .isContainerManaged()) {
            // only for application-managed EntityManager
            this.registerQuerySynchronization(new TransactionQuerySynchronization());
        }
        this.registerQuerySynchronization(new CacheQuerySynchronization());
        this.registerQuerySynchronization(new ConnectionQuerySynchronization());
    }

    @Override
    public EntityTransaction getTransaction() {
        this.checkClosed();

        if (getEntityManagerFactory().getEntityManagerFactoryBuilder()
                .isContainerManaged()) {
            throw new IllegalArgumentException(
                    "Can not call EntityManager.getTransaction() on Container Managed JTA EntityManager.");
        }

        // The transaction is fetched from the factory on every call; this manager does not keep it
        // in a field.
        return getEntityManagerFactory().getEntityTransaction();
    }

    @Override
    public void joinTransaction() {
        this.checkClosed();

        // This check repeats the one in getTransaction, so the exception is thrown before any
        // lookup. The cast below requires the factory to return an EntityTransactionImpl,
        // otherwise a ClassCastException is thrown.
        if (getEntityManagerFactory().getEntityManagerFactoryBuilder()
                .isContainerManaged()) {
            throw new IllegalArgumentException(
                    "Can not call EntityManager.joinTransaction() on Container Managed JTA EntityManager.");
        }

        ((EntityTransactionImpl) this.getTransaction()).joinTransaction();
    }

    @Override
    public void suspendTransaction() {
        this.checkClosed();

        // Same guard as joinTransaction; suspending is handed to the EntityTransactionImpl from
        // getTransaction.
        if (getEntityManagerFactory().getEntityManagerFactoryBuilder()
                .isContainerManaged()) {
            throw new IllegalArgumentException(
                    "Can not call EntityManager.joinTransaction() on Container Managed JTA EntityManager.");
        }

        ((EntityTransactionImpl) this.getTransaction()).suspendTransaction();
    }

    @Override
    public void resumeTransaction() {
        this.checkClosed();

        // Same guard as joinTransaction; resuming is handed to the EntityTransactionImpl from
        // getTransaction.
        if (getEntityManagerFactory().getEntityManagerFactoryBuilder()
                .isContainerManaged()) {
            throw new IllegalArgumentException(
                    "Can not call EntityManager.joinTransaction() on Container Managed JTA EntityManager.");
        }

        ((EntityTransactionImpl) this.getTransaction())
                .resumeTransaction();
    }
}
