/*
 * Abstract base for vendor transaction-manager factories, marked as an SPI extension point.
 * Subclasses supply the vendor TransactionManager and its lifecycle. Both accessors lazily wrap it
 * once in a shared proxy that forwards every call to the vendor. On each begin, the proxy also
 * registers a synchronization that closes the connections recorded for that transaction in
 * TransactionConnectionManager. EntityTransactionImpl obtains its manager from here.
 */
package com.ixvavia.platform.component.transaction;

import com.ixvavia.platform.component.common.extension.SPI;

import java.util.Properties;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

@SPI("atomikos")
public abstract class TransactionManagerFactory {
    /**
     * One proxy is created lazily and shared by both accessors, so the TransactionManager and
     * UserTransaction views act on the same vendor manager.
     */
    private ProxyTransactionManager tm;

    /**
     * init runs from the base constructor, before any subclass field initializers, so a subclass
     * init cannot rely on its own initialized fields.
     */
    protected TransactionManagerFactory() {
        init();
    }

    public abstract String getVendor();

    public abstract Properties getProperties();

    protected abstract void setDefaultTransactionTimeout(int defaultTransactionTimeout);

    protected abstract TransactionManager getVendorTransactionManager();

    public abstract void init();

    public abstract void shutdown();

    /**
     * Returns the shared proxy transaction manager, creating it on first use.
     * 
     * @return the transaction manager
     */
    public synchronized TransactionManager getTransactionManager() {
        // The method is synchronized, so concurrent first calls still create only one proxy per
        // factory.
        if (tm == null) {
            tm = new ProxyTransactionManager(getVendorTransactionManager());
        }
        return tm;
    }

    public synchronized UserTransaction getUserTransaction() {
        if (tm == null) {
            tm = new ProxyTransactionManager(getVendorTransactionManager());
        }
        return tm;
    }

    /**
     * Delegates to the vendor transaction manager and releases the connections
     * attached to a transaction once it completes.
     */
    class ProxyTransactionManager implements TransactionManager, UserTransaction {
        final TransactionManager vendorTM;
        private boolean isNestTransaction;

        ProxyTransactionManager(TransactionManager vendorTM) {
            this.vendorTM = vendorTM;
        }

        /**
         * Only transactions begun through this proxy get the connection-release synchronization;
         * one begun directly on the vendor manager does not.
         */
        public void begin() throws NotSupportedException, SystemException {
            vendorTM.begin();
            // Kept in a final local so afterCompletion releases connections for exactly this
            // transaction, whatever is bound to the thread by then.
            final Transaction tx = vendorTM.getTransaction();
            try {
                // release connections attached via TransactionConnectionManager.addConnection2Tx on completion
                tx.registerSynchronization(new Synchronization() {
                    public void beforeCompletion() {
                    }

                    public void afterCompletion(int status) {
                        // Runs after commit and rollback alike; it closes the connections recorded
                        // for tx in the completing thread's holder and drops the thread-local
                        // holder once it is empty.
                        TransactionConnectionManager.releaseTxConnections(tx);
                    }
                });
            } catch (RollbackException e) {
                // begin declares only NotSupportedException and SystemException, so the
                // RollbackException is converted; only its message is kept, not the exception as
                // cause.
                throw new SystemException("Caught RoolbackException: " + e.getMessage());
            }
        }

        public void commit()
                throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException,
                IllegalStateException, SystemException {
            vendorTM.commit();
        }

        public int getStatus() throws SystemException {
            return vendorTM.getStatus();
        }

        public Transaction getTransaction() throws SystemException {
            return vendorTM.getTransaction();
        }

        /**
         * The remaining operations forward to the vendor unchanged, with no connection handling of
         * their own.
         */
        public void resume(Transaction tobj) throws InvalidTransactionException, IllegalStateException, SystemException {
            vendorTM.resume(tobj);
        }

        public void rollback() throws IllegalStateException, SecurityException, SystemException {
            vendorTM.rollback();
        }

        public void setRollbackOnly() throws IllegalStateException, SystemException {
            vendorTM.setRollbackOnly();
        }

        public void setTransactionTimeout(int seconds) throws SystemException {
            vendorTM.setTransactionTimeout(seconds);
        }

        public Transaction suspend() throws SystemException {
            return vendorTM.suspend();
        }

        public boolean isNestTransaction() {
            return isNestTransaction;
        }

        public void setNestTransaction(boolean isNestTx) {
            this.isNestTransaction = isNestTx;
        }
    }
}
