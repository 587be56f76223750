/*
 * Builds Atomikos non-XA connection pools from persistence unit settings and shares one pool per
 * unit among callers. createDataSource initialises a pool on first request and caches it in a
 * static map keyed by unit name and hash code, and records every hand-out in a static list.
 * shutdownDataSource removes one such record and closes the pool only when none is left, so each
 * create must be matched by one shutdown.
 */
package com.ixvavia.platform.component.persistence.datasource;

import com.atomikos.jdbc.AtomikosSQLException;
import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ixvavia.platform.component.persistence.parser.PersistenceUnit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

public class AtomikosNonXADataSourceFactory extends DataSourceFactory {

	@Override
	public String getVendor() {
		return "Atomikos";
	}

	/**
	 * Keyed by "name_hashCode", e.g. unit "orders" with hash code 42 gives "orders_42"; the same
	 * string becomes the Atomikos unique resource name.
	 */
	private static Map<String, DataSource> datasources = new HashMap<String, DataSource>(3);

	/**
	 * Holds one entry per outstanding createDataSource call, so a pool handed out twice appears
	 * here twice.
	 */
	private static List<DataSource> dataSourceCount = new ArrayList<DataSource>(3);

	@Override
	public DataSource createDataSource(PersistenceUnit persistenceUnit, TransactionManager transactionManager) {
		String key = persistenceUnit.getUnitName() + "_" + persistenceUnit.hashCode();
		if (!datasources.containsKey(key)) {
			AtomikosNonXADataSourceBean ds = new AtomikosNonXADataSourceBean();
			ds.setUniqueResourceName(key);
			ds.setDriverClassName(persistenceUnit.getDataSourceJdbcDriver());
			ds.setUrl(persistenceUnit.getDataSourceJdbcURL());
			ds.setUser(persistenceUnit.getDataSourceJdbcUsername());
			ds.setPassword(persistenceUnit.getDataSourceJdbcPassword());
			try {
				// A failure here is only printed; building the pool goes on.
				ds.setLoginTimeout(120);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			ds.setBorrowConnectionTimeout(persistenceUnit.getDataSourcePoolConnectTimeout());
			ds.setMaintenanceInterval(120);
			ds.setMaxIdleTime((int) persistenceUnit.getDataSourcePoolMaxIdleTime());
			ds.setPoolSize(10);
			ds.setMinPoolSize(persistenceUnit.getDataSourcePoolMinSize());
			ds.setMaxPoolSize(persistenceUnit.getDataSourcePoolMaxSize());
			ds.setReapTimeout(0);
			// A blank query such as "  " trims to empty and leaves no test query set.
			if (persistenceUnit.getDataSourcePoolTestQuery() != null && !persistenceUnit.getDataSourcePoolTestQuery().trim().equals("")) {
				ds.setTestQuery(persistenceUnit.getDataSourcePoolTestQuery());
			}
			try {
				ds.init();
			} catch (AtomikosSQLException e) {
				throw new DataSourceException("Failed to init data source: " + ds.getUniqueResourceName(), e);
			}
			// Cached only after init succeeds, so a failed init leaves nothing behind and the next
			// call builds the pool again.
			datasources.put(key, ds);
		}
		DataSource dataSource = datasources.get(key);
		dataSourceCount.add(dataSource);
		return dataSource;
	}

	@Override
	public void shutdownDataSource(DataSource dataSource) {
		dataSourceCount.remove(dataSource);
		// Example: two creates for one unit leave two entries; the first shutdown removes one and
		// keeps the pool open, the second removes the last, so the pool leaves the map and is
		// closed.
		if (!dataSourceCount.contains(dataSource)) {
			String key = ((AtomikosNonXADataSourceBean) dataSource).getUniqueResourceName();
			datasources.remove(key);
			((AtomikosNonXADataSourceBean) dataSource).close();
		}
	}

}
