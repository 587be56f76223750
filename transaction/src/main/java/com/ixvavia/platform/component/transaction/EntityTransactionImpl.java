/*
 * Implements the JPA resource-local transaction contract on top of a JTA transaction manager,
 * counting nested begin calls so that only the outermost commit or rollback reaches the manager.
 * begin either starts a transaction or reuses the one this object started. If the thread holds a
 * transaction this object did not start, begin suspends it and starts a new one that resumes it on
 * completion. Synchronizations registered on each transaction clear currentTx when it completes.
 * joinTransaction adopts an already active transaction, and suspendTransaction and
 * resumeTransaction park and restore a thread transaction this object has neither started nor
 * joined.
 */
package com.ixvavia.platform.component.transaction;

import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.TransactionRequiredException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityTransactionImpl implements EntityTransaction {
    private Logger logger = LoggerFactory.getLogger(EntityTransactionImpl.class);

    /**
     * Obtained from the factory in the constructor; every status query and every begin, commit and
     * rollback goes through it.
     */
    private TransactionManager tm = null;

    /**
     * Transaction begun or joined by this object; begin compares the thread's transaction with it
     * to decide whether a call is nested, and the completion synchronizations reset it to null.
     */
    private Transaction currentTx = null;
    private boolean joined = false;
    /**
     * Set only by suspendTransaction and cleared by resumeTransaction; begin uses a local variable
     * of the same name, not this field.
     */
    private Transaction suspendedTx = null;
    /**
     * Depth of begin calls not yet matched by commit or rollback. Example: begin, begin, commit,
     * commit gives 1, 2, 1, 0, and only the last commit calls tm.commit.
     */
    private int beginCount = 0;

    public EntityTransactionImpl(TransactionManagerFactory transactionManagerFactory) {
        tm = transactionManagerFactory.getTransactionManager();
        beginCount = 0;
    }

    /**
     * Returns null when the manager reports no transaction, instead of relying on what
     * getTransaction returns in that case.
     */
    public Transaction getInternalTransaction() {
        try {
            if (tm.getStatus() == Status.STATUS_NO_TRANSACTION)
                return null;
            return tm.getTransaction();
        } catch (SystemException e) {
            throw new TransactionException(e);
        }
    }

    public void begin() {

        int status = Status.STATUS_UNKNOWN;

        try {
            status = tm.getStatus();
        } catch (SystemException e1) {
            throw new TransactionException("Failed to get transaction status.", e1);
        }

        logger.info("Transaction begin");

        // No transaction active, create one
        if (status == Status.STATUS_NO_TRANSACTION) {
            // The count goes up before the manager calls, so the catch below takes it back on any
            // failure, including a failed registration.
            beginCount++;
            try {
                tm.begin();
                logger.info("Current no transaction, begin count=" + beginCount);
                currentTx = tm.getTransaction();
                // Clearing currentTx at completion keeps a later begin from matching a new thread
                // transaction against a finished one.
                currentTx.registerSynchronization(new Synchronization() {

                    public void afterCompletion(int transactionStatus) {
                        currentTx = null;
                    }

                    public void beforeCompletion() {
                    }

                });

            } catch (Exception ex) {
                // This begin did not take, so it is not counted.
                beginCount--;
                throw new PersistenceException("EntityTransaction.begin failed!", ex);
            }

        } else {
            try {
                Transaction tx = tm.getTransaction();
                // active but same with current session's transaction
                if (tx == currentTx) {
                    beginCount++;
                    logger.info("An active transaction bound with current thread,begin count=" + beginCount);
                } else {
                    // A transaction this object did not start is bound to the thread; it is
                    // detached here and kept in a final local so the synchronization below can
                    // resume it.
                    final Transaction suspendedTx = tm.suspend();

                    try {
                        tm.begin();
                        // Incremented only after tm.begin succeeds, so a failed begin leaves the
                        // depth unchanged.
                        beginCount++;
                        logger.info("Suspend Transaction and begin new, resume previous after commit,begin count="
                                + beginCount);
                    } catch (Exception e) {
                        // No new transaction was begun, so the suspended one is bound to the thread again.
                        try {
                            tm.resume(suspendedTx);
                        } catch (InvalidTransactionException e2) {
                            throw new TransactionException(e2);
                        }
                        throw new TransactionException(e);
                    }

                    // currentTx now points at the new inner transaction, so further begin calls on
                    // this thread nest inside it.
                    currentTx = tm.getTransaction();
                    try {
                        // When the inner transaction completes, the suspended one is bound to the
                        // thread again; resume failures surface as TransactionException from
                        // inside the manager's completion callback.
                        currentTx.registerSynchronization(new Synchronization() {
                            public void afterCompletion(int transactionStatus) {// NOPMD
                                currentTx = null;
                                try {
                                    tm.resume(suspendedTx);
                                    logger.info("Resume transaction,begin count=" + beginCount);
                                } catch (InvalidTransactionException e) {
                                    throw new TransactionException(e);
                                } catch (SystemException e) {
                                    throw new TransactionException(e);
                                }
                            }

                            public void beforeCompletion() {
                            }
                        });
                    } catch (RollbackException e) {
                        throw new TransactionException(e);
                    }

                }
            } catch (SystemException e) {
                throw new TransactionException(e);
            }
        }
    }

    public void commit() {
        try {
            beginCount--;
            // Example: after two begin calls the first commit leaves 1 and only logs; the second
            // reaches 0 and commits the JTA transaction.
            if (beginCount == 0) {
                tm.commit();
                logger.info("Transaction commit");
            } else {
                logger.info("Transaction uncommit,begin count=" + beginCount);
            }
        } catch (Exception ex) {
            throw new TransactionException("EntityTransaction.commit failed!", ex);
        }

    }

    /**
     * True only for STATUS_MARKED_ROLLBACK; any other status, including no transaction, gives
     * false.
     */
    public boolean getRollbackOnly() {
        try {
            if (tm.getStatus() == Status.STATUS_MARKED_ROLLBACK)
                return true;
            return false;

        } catch (Exception ex) {
            throw new TransactionException("EntityTransaction.isActive failed!", ex);
        }
    }

    public boolean isActive() {
        try {
            // Only STATUS_ACTIVE counts, so a transaction marked rollback-only reports false.
            if (tm.getStatus() == Status.STATUS_ACTIVE)
                return true;
            return false;

        } catch (Exception ex) {
            throw new TransactionException("EntityTransaction.isActive failed!", ex);
        }
    }

    public void rollback() {
        try {
            beginCount--;
            logger.info("Transaction rollback ,begin count=" + beginCount);
            // An inner rollback cannot end the shared transaction, so it only marks it
            // rollback-only, and the outermost commit then ends in a rollback.
            if (beginCount == 0) {
                tm.rollback();
                logger.info("Transaction rollback");
            } else {
                tm.setRollbackOnly();
            }
        } catch (Exception ex) {
            throw new TransactionException("EntityTransaction.rollback failed!", ex);
        }
    }

    public void setRollbackOnly() {
        try {
            tm.setRollbackOnly();
            logger.info("Transaction RollbackOnly");
        } catch (Exception ex) {
            throw new TransactionException("EntityTransaction.setRollbackOnly failed!", ex);
        }
    }

    public void joinTransaction() {

        try {
            // Any status other than active, including marked rollback, raises
            // TransactionRequiredException; joining does not change beginCount.
            if (tm.getStatus() != Status.STATUS_ACTIVE) {
                throw new TransactionRequiredException("Transaction status: " + tm.getStatus());
            }
        } catch (SystemException e) {
            throw new TransactionException("Failed to getStatus.", e);
        }

        try {
            logger.info("Transaction join");
            currentTx = tm.getTransaction();
            // While joined is true, suspendTransaction does nothing; the synchronization below
            // resets it when the transaction completes.
            joined = true;

            currentTx.registerSynchronization(new Synchronization() {
                public void afterCompletion(int transactionStatus) {
                    joined = false;
                    currentTx = null;
                }

                public void beforeCompletion() {
                }
            });

        } catch (SystemException e) {
            throw new TransactionException(e);
        } catch (RollbackException e) {
            throw new TransactionException(e);
        }
    }

    public boolean hasJoinedTransaction() {
        return joined;
    }

    /**
     * <p>
     * Suspend current trnasaction.
     * </p>
     * 
     * @throws TransactionException
     */
    public void suspendTransaction() {
        // A joined transaction stays bound to the thread.
        if (hasJoinedTransaction()) {
            return;
        }
        try {
            // Suspends only when the thread holds a transaction and this object has none of its
            // own, so a transaction it began is never detached here.
            if (tm.getStatus() != Status.STATUS_NO_TRANSACTION && this.currentTx == null) {
                suspendedTx = tm.suspend();
                logger.info("Transaction suspend");
            }
        } catch (SystemException e) {
            throw new TransactionException("Failed to suspendTransaction.", e);
        }
    }

    public void resumeTransaction() {
        try {
            if (this.suspendedTx != null) {
                tm.resume(suspendedTx);
                logger.info("Transaction resume");
            }
        } catch (SystemException e) {
            throw new TransactionException("Failed to resumeTransaction.", e);
        } catch (InvalidTransactionException e) {
            throw new TransactionException("Failed to resumeTransaction.", e);
        } finally {
            // Cleared in finally even when resume throws, so a second resumeTransaction call does
            // nothing.
            suspendedTx = null;
        }
    }

}
