/*
 * Runs several transaction manager factories, looked up by name through the extension loader,
 * through the same unit of work. A DefaultTransactionManager begins a transaction, an H2 XA
 * connection is enlisted in the factory's current JTA transaction, one row is inserted, and the
 * result is checked by counting that row on a plain connection. After a commit the row must be
 * found, and after a rollback it must not. Row ids come from a static counter shared by all tests,
 * and the table and system properties are prepared once before any test runs. A further test wraps
 * the Atomikos manager in a proxy whose begin can be made to fail.
 */
package com.ixvavia.platform.component.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.transaction.factory.AtomikosTransactionManagerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.XAConnection;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every registered transaction manager commits and rolls back work on an H2 XA resource; the
 * WebLogic, WebSphere and JBoss factories run on the stand-ins of the stubs module.
 */
public class TransactionManagerFactoryTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the table made in createTable and the rows of earlier calls outlive each short-lived
     * connection.
     */
    private static final JdbcDataSource H2 = new JdbcDataSource();
    /**
     * Pre-incremented in work, so ids start at 1 and each call inserts a new primary key. Its
     * count query then sees only its own row.
     */
    private static int nextId = 0;

    @BeforeClass
    public static void createTable() throws Exception {
        H2.setURL("jdbc:h2:mem:tx011;DB_CLOSE_DELAY=-1");
        Connection c = H2.getConnection();
        c.createStatement().execute("create table if not exists TX_ITEM (ID int primary key)");
        c.close();
        // Set in the class setup, before any test creates a factory.
        System.setProperty("com.ixvavia.platform.server.localip", "127.0.0.1");
        System.setProperty("com.ixvavia.platform.server.jndiport", "1099");
    }

    private static TransactionManagerFactory factory(String name) {
        return ExtensionLoader.getExtensionLoader(TransactionManagerFactory.class).getExtension(name);
    }

    /** Inserts one row inside a transaction of the factory, ended by commit or rollback; true if the row stays. */
    private static boolean work(TransactionManagerFactory factory, boolean commit) throws Exception {
        // The first call uses id 1, the second id 2, and so on across all tests.
        int id = ++nextId;
        EntityTransactionImpl tx = new DefaultTransactionManager(factory);
        tx.begin();
        assertTrue(tx.isActive());
        // The XA connection is enlisted after tx.begin, because only then does the factory's
        // manager have a current transaction to return.
        XAConnection xa = H2.getXAConnection();
        Transaction jta = factory.getTransactionManager().getTransaction();
        jta.enlistResource(xa.getXAResource());
        PreparedStatement insert = xa.getConnection().prepareStatement("insert into TX_ITEM values (?)");
        insert.setInt(1, id);
        insert.executeUpdate();
        // The branch is ended with TMSUCCESS before commit or rollback, so the transaction manager
        // can complete it.
        jta.delistResource(xa.getXAResource(), XAResource.TMSUCCESS);
        if (commit) {
            tx.commit();
        } else {
            tx.rollback();
        }
        xa.close();
        // A separate non-XA connection sees only committed data, so the count is 1 after a commit
        // and 0 after a rollback.
        Connection c = H2.getConnection();
        PreparedStatement select = c.prepareStatement("select count(*) from TX_ITEM where ID = ?");
        select.setInt(1, id);
        ResultSet rs = select.executeQuery();
        rs.next();
        boolean stored = rs.getInt(1) == 1;
        c.close();
        return stored;
    }

    private static void assertCommitAndRollback(TransactionManagerFactory factory) throws Exception {
        // The vendor name is the assertion message, so a failure shows which factory broke.
        assertTrue(factory.getVendor(), work(factory, true));
        assertTrue(factory.getVendor(), !work(factory, false));
    }

    @Test
    public void atomikosIsTheDefaultAndRestartsAfterShutdown() throws Exception {
        TransactionManagerFactory atomikos = ExtensionLoader.getExtensionLoader(TransactionManagerFactory.class)
                .getDefaultExtension();
        assertEquals("Atomikos", atomikos.getVendor());
        // Its transaction log is written, so a restart can recover in-doubt transactions.
        assertEquals("true", atomikos.getProperties().getProperty("com.atomikos.icatch.enable_logging"));
        assertCommitAndRollback(atomikos);

        // A fresh factory instance must work again after the default one is shut down.
        atomikos.shutdown();
        TransactionManagerFactory restarted = new AtomikosTransactionManagerFactory();
        assertTrue(work(restarted, true));
    }

    /**
     * Read by the proxy on every call; it is set only for the duration of one begin attempt.
     */
    private static boolean failBegin;

    /** An Atomikos factory whose begin fails while failBegin is set. */
    private static TransactionManagerFactory failingBeginFactory() {
        final TransactionManager atomikos = new AtomikosTransactionManagerFactory().getVendorTransactionManager();
        // Every method except begin, while failBegin is set, is forwarded to the real Atomikos
        // manager.
        final TransactionManager vendor = (TransactionManager) Proxy.newProxyInstance(TransactionManager.class
                .getClassLoader(), new Class<?>[] { TransactionManager.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (failBegin && method.getName().equals("begin")) {
                    throw new SystemException("begin failed");
                }
                try {
                    return method.invoke(atomikos, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
        // Overriding getVendorTransactionManager puts the proxy in place of the real vendor
        // manager.
        return new AtomikosTransactionManagerFactory() {
            @Override
            public TransactionManager getVendorTransactionManager() {
                return vendor;
            }
        };
    }

    @Test
    public void failedBeginIsNotCountedAndResumesTheSuspendedTransaction() throws Exception {
        TransactionManagerFactory factory = failingBeginFactory();
        TransactionManager tm = factory.getTransactionManager();
        EntityTransactionImpl tx = new DefaultTransactionManager(factory);
        // The first pass runs with no transaction on the thread, so outer stays null. The second
        // pass first starts a foreign transaction directly on tm.
        for (boolean foreign : new boolean[] { false, true }) {
            Transaction outer = null;
            if (foreign) {
                tm.begin();
                outer = tm.getTransaction();
            }
            failBegin = true;
            try {
                tx.begin();
                // fail throws AssertionError, which is not a RuntimeException, so the catch below
                // does not swallow it.
                fail();
            } catch (RuntimeException expected) {
            } finally {
                // Reset in finally, so the begin on the next step reaches the real manager even if
                // the assertion path is taken.
                failBegin = false;
            }
            // After the failed begin, the thread's transaction must again be outer: null in the
            // first pass, the foreign one in the second.
            assertEquals(outer, tm.getTransaction());
            // A full begin and commit after the failure must also leave outer in place.
            tx.begin();
            tx.commit();
            assertEquals(outer, tm.getTransaction());
            if (foreign) {
                // The test ends its own foreign transaction, so the final status check sees none.
                tm.rollback();
            }
        }
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
    }

    @Test
    public void jotmCommitsAndRollsBack() throws Exception {
        TransactionManagerFactory jotm = factory("jotm");
        try {
            assertCommitAndRollback(jotm);
        } finally {
            jotm.shutdown();
        }
    }

    @Test
    public void applicationServerFactoriesRunOnTheirStandIns() throws Exception {
        // Each name goes through the same commit and rollback check.
        for (String name : new String[] { "weblogic", "websphere", "jboss" }) {
            assertCommitAndRollback(factory(name));
        }
    }

}
