/*
 * Stand-in for WebLogic's weblogic.transaction.UserTransaction type (no WebLogic server here).
 * Spring's WebLogicJtaTransactionManager loads it by name to see whether named transactions are
 * supported; the stand-in's transactions are plain JTA ones, so nothing implements it.
 */
package weblogic.transaction;

public interface UserTransaction extends javax.transaction.UserTransaction {
}
