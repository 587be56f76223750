/*
 * Checks data sources built from the persistence units: those from the default DataSourceProvider,
 * one from XAPoolDataSourceFactory under the jotm manager, and one from JndiDataSourceFactory
 * against a Spring mock naming context. The two transactional tests use rows and insert the same
 * way: insert in a transaction and roll back, expecting 0, then insert again and commit, expecting
 * 1. That shows the connections join the manager's transaction. Ids 1, 2 and 3 differ, so inserts
 * never collide on P1_DS's primary key when they reach the same table.
 */
package com.ixvavia.platform.component.persistence.p1;

import static org.junit.Assert.*;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.persistence.datasource.DataSourceException;
import com.ixvavia.platform.component.persistence.datasource.JndiDataSourceFactory;
import com.ixvavia.platform.component.persistence.datasource.XAPoolDataSourceFactory;
import com.ixvavia.platform.component.persistence.parser.PersistenceXML;
import com.ixvavia.platform.component.persistence.provider.DataSourceProvider;
import com.ixvavia.platform.component.transaction.TransactionManagerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/** Job 10: the data source factories give working data sources; the provider lists units and hands them out. */
public class DataSourceTest {

	/**
	 * Loaded once and shared by every test in this class.
	 */
	private static final DataSourceProvider PROVIDER = ExtensionLoader.getExtensionLoader(DataSourceProvider.class)
			.getDefaultExtension();

	/**
	 * Counts rows with the id on a fresh connection, and is called only after commit or rollback.
	 */
	private static int rows(DataSource ds, int id) throws Exception {
		Connection c = ds.getConnection();
		try {
			PreparedStatement ps = c.prepareStatement("select count(*) from P1_DS where ID = ?");
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			// count(*) always returns exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		} finally {
			c.close();
		}
	}

	/**
	 * Creates the table if needed and inserts one id. The connection is closed before commit or
	 * rollback, so the outcome has to follow the transaction and not the close.
	 */
	private static void insert(DataSource ds, int id) throws Exception {
		Connection c = ds.getConnection();
		c.createStatement().execute("create table if not exists P1_DS (ID int primary key)");
		PreparedStatement ps = c.prepareStatement("insert into P1_DS values (?)");
		ps.setInt(1, id);
		ps.executeUpdate();
		c.close();
	}

	@Test
	public void providerListsUnitsAndGivesAtomikosDataSources() throws Exception {
		// containsAll lets the provider list more units than these three.
		assertTrue(Arrays.asList(PROVIDER.getDataSourceNames()).containsAll(Arrays.asList("default", "p1", "p1xa")));
		DataSource nonXa = PROVIDER.getDataSouce("p1", null);
		assertTrue(nonXa instanceof AtomikosNonXADataSourceBean);
		DataSource xa = PROVIDER.getDataSouce("p1xa", null);
		assertTrue(xa instanceof AtomikosDataSourceBean);
		TransactionManager tm = ExtensionLoader.getExtensionLoader(TransactionManagerFactory.class)
				.getDefaultExtension().getTransactionManager();
		for (DataSource ds : new DataSource[] { nonXa, xa }) {
			// The non-XA source uses id 1 and the XA one id 2, so one pass's committed row never
			// affects the other's counts.
			int id = ds == xa ? 2 : 1;
			tm.begin();
			insert(ds, id);
			tm.rollback();
			// A count of 0 after the rollback shows the insert ran inside tm's transaction.
			assertEquals(0, rows(ds, id));
			tm.begin();
			insert(ds, id);
			tm.commit();
			assertEquals(1, rows(ds, id));
		}
	}

	@Test
	public void xaPoolWorksWithJotm() throws Exception {
		TransactionManagerFactory jotm = ExtensionLoader.getExtensionLoader(TransactionManagerFactory.class)
				.getExtension("jotm");
		XAPoolDataSourceFactory factory = new XAPoolDataSourceFactory();
		// Reuses unit p1's settings, but the pool is tied to jotm's manager rather than the
		// provider's default one.
		DataSource ds = factory.createDataSource(PersistenceXML.loadPersistenceXML().getPersistenceUnit("p1"),
				jotm.getTransactionManager());
		try {
			TransactionManager tm = jotm.getTransactionManager();
			tm.begin();
			insert(ds, 3);
			tm.rollback();
			assertEquals(0, rows(ds, 3));
			tm.begin();
			insert(ds, 3);
			tm.commit();
			assertEquals(1, rows(ds, 3));
		} finally {
			// Both shutdowns run even when an assertion fails.
			factory.shutdownDataSource(ds);
			jotm.shutdown();
		}
	}

	@Test
	public void jndiUnitLooksUpItsDataSource() throws Exception {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:p1;DB_CLOSE_DELAY=-1");
		// Installs an empty mock naming context for the JVM until deactivate is called.
		SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		try {
			try {
				new JndiDataSourceFactory().createDataSource(PersistenceXML.loadPersistenceXML().getPersistenceUnit("p1jndi"), null);
				fail(); // not bound yet
			} catch (DataSourceException expected) {
			}
			jndi.bind("java:comp/env/jdbc/p1", h2);
			// assertSame shows the provider returns the very object that was bound.
			assertSame(h2, PROVIDER.getDataSouce("p1jndi", null));
		} finally {
			// Deactivating in finally removes the mock context even when the test fails.
			jndi.deactivate();
		}
	}
}
