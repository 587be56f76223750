/*
 * Stand-in for WebLogic's weblogic.transaction.TransactionHelper: no WebLogic server can be had on
 * this machine. Spring's WebLogicJtaTransactionManager loads this class by name and asks it for the
 * server's UserTransaction and TransactionManager; both are handed on to one Atomikos
 * UserTransactionManager, a real JTA transaction manager running in this JVM.
 */
package weblogic.transaction;

import com.atomikos.icatch.jta.UserTransactionManager;

public class TransactionHelper {

    private static final TransactionHelper HELPER = new TransactionHelper();

    private final UserTransactionManager tm = new UserTransactionManager();

    public static TransactionHelper getTransactionHelper() {
        return HELPER;
    }

    public javax.transaction.UserTransaction getUserTransaction() {
        return tm;
    }

    public javax.transaction.TransactionManager getTransactionManager() {
        return tm;
    }
}
