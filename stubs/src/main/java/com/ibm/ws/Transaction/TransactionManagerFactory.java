/*
 * Stand-in for WebSphere's com.ibm.ws.Transaction.TransactionManagerFactory: no WebSphere server can
 * be had on this machine. Spring's WebSphereTransactionManagerFactoryBean loads this class by name
 * and calls its static getTransactionManager(); the manager handed out is an Atomikos
 * UserTransactionManager, a real JTA transaction manager running in this JVM.
 */
package com.ibm.ws.Transaction;

import javax.transaction.TransactionManager;

import com.atomikos.icatch.jta.UserTransactionManager;

public class TransactionManagerFactory {

    private static final UserTransactionManager TM = new UserTransactionManager();

    public static TransactionManager getTransactionManager() {
        return TM;
    }
}
