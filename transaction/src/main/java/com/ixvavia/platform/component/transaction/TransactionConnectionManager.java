package com.ixvavia.platform.component.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is for managing connections used in transaction, Connections are
 * bound into a transaction when a request for connections has been
 * accomplished. When the transaction is terminated or roll-back, the connection
 * will be released. This class provides facility to get the current
 * transactional connection, and so on.
 */
public class TransactionConnectionManager {

    private static Logger log = LoggerFactory.getLogger(TransactionConnectionManager.class);

    /**
     * Thread Local variable to keep map between connection and transaction
     */
    private static ThreadLocal<TxConnectionHolder> tx2Connections = new ThreadLocal<TxConnectionHolder>() {
        // Each thread gets its own holder on first get().
        protected TxConnectionHolder initialValue() {
            return new TxConnectionHolder();
        }
    };

    /**
     * Add a new connection to current holded transaction
     * 
     * @param unit
     *            The persistence unit name
     * @param connection
     *            The connection to add
     * @param tx
     *            Transaction holded in current thread
     */
    public static void addConnection2Tx(String unit, Connection connection, Transaction tx) {
        log.debug("Attatch connection to transaction, connection is: " + connection + "");
        TxConnectionHolder holder = tx2Connections.get();
        if (holder == null) {
            log.warn("Attatch connection to transaction failed, no transaction!");
        } else {
            holder.addConnection(unit, connection, tx);
        }
    }

    /**
     * get current transaction bounded connection of the given persistence unit.
     * 
     * @return connection bound in current transaction
     */
    public static Connection reuseTransactionConnection(String unit, Transaction tx) {
        Connection conn = null;
        TxConnectionHolder holder = tx2Connections.get();
        if (holder != null) {
            // Null when the transaction or unit has no attached connection. Otherwise the most
            // recently added one is returned.
            conn = holder.reuseConnectionByUnit(unit, tx);
        }
        return conn;
    }

    /**
     * Release connection references on Transaction when transaction is completed
     */
    public static void releaseTxConnections(Transaction tx) {
        log.debug("Release Transaction attatched connections.");
        TxConnectionHolder holder = tx2Connections.get();
        if (holder == null) {
            log.warn("Release attatched connections failed, current transaction is null.");
        } else {
            holder.releaseCurrentTxConnections(tx);
            // Dropping the thread-local once no transaction has connections keeps an empty holder
            // from staying on the thread. The next get() creates a fresh one.
            if (holder.isEmpty()) {
                log.debug("Remove thread local transaction binding.");
                tx2Connections.remove();
            }
        }
    }

    /**
     * Holder class for connections, is hosted in a ThreadLocal
     */
    static class TxConnectionHolder {

        /**
         * Keyed by transaction, then by unit name. A thread can hold entries for several
         * transactions at once, e.g. a suspended one and the one that replaced it.
         */
        private Map<Transaction, Map<String, UnitConnectionHolder>> tx2ConnectionsMap = new HashMap<Transaction, Map<String, UnitConnectionHolder>>(
                3);

        public void addConnection(String unit, Connection conn, Transaction tx) {
            // The first connection for a transaction creates its unit map.
            if (!tx2ConnectionsMap.containsKey(tx)) {
                UnitConnectionHolder uch = new UnitConnectionHolder(unit);
                Map<String, UnitConnectionHolder> unit2Connections = new HashMap<String, UnitConnectionHolder>(3);
                unit2Connections.put(unit, uch);
                tx2ConnectionsMap.put(tx, unit2Connections);
            }
            UnitConnectionHolder uch = tx2ConnectionsMap.get(tx).get(unit);
            if (uch == null) {
                uch = new UnitConnectionHolder(unit);
                tx2ConnectionsMap.get(tx).put(unit, uch);
            }
            uch.addConnection(conn);
        }

        public Connection reuseConnectionByUnit(String unitName, Transaction tx) {
            Map<String, UnitConnectionHolder> unit2Connections = tx2ConnectionsMap.get(tx);
            if (unit2Connections != null && unit2Connections.containsKey(unitName)) {
                return (unit2Connections.get(unitName)).getConnection();
            } else {
                return null;
            }
        }

        public void releaseCurrentTxConnections(Transaction tx) {
            // Removed before closing, so a later reuse for this transaction finds no connection.
            Map<String, UnitConnectionHolder> unit2Connections = tx2ConnectionsMap.remove(tx);
            if (unit2Connections == null || unit2Connections.isEmpty()) {
                // nothing to do.
                return;
            }

            Collection<UnitConnectionHolder> holders = unit2Connections.values();
            for (UnitConnectionHolder uch : holders) {
                for (Connection conn : uch.getConnections()) {
                    // close connections user apply
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        throw new TransactionException("Release transaction error!", e);
                    }
                }
            }
        }

        public boolean isEmpty() {
            return tx2ConnectionsMap.isEmpty();
        }

    }

    static class UnitConnectionHolder {
        private String unitName;
        private List<Connection> connections = new ArrayList<Connection>(2);

        UnitConnectionHolder(String unitName) {
            super();
            this.unitName = unitName;
        }

        void addConnection(Connection conn) {
            // Adding the same connection twice keeps one entry, so release closes it once.
            if (!connections.contains(conn)) {
                connections.add(conn);
            }
        }

        Connection getConnection() {
            if (!connections.isEmpty()) {
                // The last added connection is the one handed out for reuse.
                return connections.get(connections.size() - 1);
            }
            return null;
        }

        Connection[] getConnections() {
            return connections.toArray(new Connection[connections.size()]);
        }
    }
}
