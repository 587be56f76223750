/*
 * Stand-in for WebLogic's weblogic.transaction.ClientTransactionManager type (no WebLogic server
 * here). Spring's WebLogicJtaTransactionManager loads it by name to see whether forceResume is
 * supported; the stand-in's manager is a plain JTA one, so nothing implements it.
 */
package weblogic.transaction;

public interface ClientTransactionManager extends javax.transaction.TransactionManager {
}
