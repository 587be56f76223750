/*
 * Builds Atomikos XA pools whose connections come from the unit's XA data source class, configured
 * with the unit's XA driver properties. Pools are shared per unit through a static map keyed by
 * unit name and hash code, while a static list counts hand-outs. shutdownDataSource closes a pool
 * only after every matching create has been balanced by a shutdown. These static fields belong to
 * this class alone and are not shared with the non-XA factory.
 */
package com.ixvavia.platform.component.persistence.datasource;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.atomikos.jdbc.AtomikosSQLException;
import com.ixvavia.platform.component.persistence.parser.PersistenceUnit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

public class AtomikosXADataSourceFactory extends DataSourceFactory {

	@Override
	public String getVendor() {
		return "Atomikos";
	}

	/**
	 * Key "name_hashCode" doubles as the Atomikos unique resource name, so one unit object maps to
	 * one registered resource.
	 */
	private static Map<String, DataSource> datasources = new HashMap<String, DataSource>(3);

	private static List<DataSource> dataSourceCount = new ArrayList<DataSource>(3);

	@Override
	public DataSource createDataSource(PersistenceUnit persistenceUnit, TransactionManager transactionManager) {
		String key = persistenceUnit.getUnitName() + "_" + persistenceUnit.hashCode();
		if (!datasources.containsKey(key)) {
			AtomikosDataSourceBean atomikosDsBean = new AtomikosDataSourceBean();
			atomikosDsBean.setUniqueResourceName(key);
			try {
				// A failure here is only printed; building the pool goes on.
				atomikosDsBean.setLoginTimeout(120);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			atomikosDsBean.setXaDataSourceClassName(persistenceUnit.getDataSourceXADriver());
			atomikosDsBean.setBorrowConnectionTimeout(persistenceUnit.getDataSourcePoolConnectTimeout());
			atomikosDsBean.setMaintenanceInterval(120);
			atomikosDsBean.setMaxIdleTime((int) persistenceUnit.getDataSourcePoolMaxIdleTime());
			atomikosDsBean.setPoolSize(10);
			atomikosDsBean.setMinPoolSize(persistenceUnit.getDataSourcePoolMinSize());
			atomikosDsBean.setMaxPoolSize(persistenceUnit.getDataSourcePoolMaxSize());
			atomikosDsBean.setReapTimeout(0);
			// Blank queries such as "  " trim to empty and leave no test query set.
			if (persistenceUnit.getDataSourcePoolTestQuery() != null && !persistenceUnit.getDataSourcePoolTestQuery().trim().equals("")) {
				atomikosDsBean.setTestQuery(persistenceUnit.getDataSourcePoolTestQuery());
			}
			// Every entry of the unit's XA driver properties is copied into the bean before init,
			// so they are in place when the pool starts.
			atomikosDsBean.getXaProperties().putAll(persistenceUnit.getXADriverProperties());
			try {
				atomikosDsBean.init();
			} catch (AtomikosSQLException e) {
				throw new DataSourceException("Failed to init data source: " + atomikosDsBean.getUniqueResourceName(), e);
			}
			// Cached only after init succeeds; a failed init caches nothing and the next call
			// retries.
			datasources.put(key, atomikosDsBean);
		}
		DataSource dataSource = datasources.get(key);
		dataSourceCount.add(dataSource);
		return dataSource;
	}

	@Override
	public void shutdownDataSource(DataSource dataSource) {
		dataSourceCount.remove(dataSource);
		// The map entry is removed before closing, so a later create for the same unit builds a
		// fresh pool.
		if (!dataSourceCount.contains(dataSource)) {
			String key = ((AtomikosDataSourceBean) dataSource).getUniqueResourceName();
			datasources.remove(key);
			((AtomikosDataSourceBean) dataSource).close();
		}
	}
}
