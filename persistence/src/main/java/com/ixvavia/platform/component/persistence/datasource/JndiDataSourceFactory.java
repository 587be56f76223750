/*
 * Resolves container-managed data sources by their JTA name through a JndiTemplate and caches each
 * result in a static map, so JNDI is queried once per name. shutdownDataSource leaves both the
 * data source and the cache untouched.
 */
package com.ixvavia.platform.component.persistence.datasource;

import com.ixvavia.platform.component.persistence.datasource.jndi.JndiTemplate;
import com.ixvavia.platform.component.persistence.parser.PersistenceUnit;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

/**
 * 通过生成JndiTemplate获取已经配置的数据源，多个数据源保存在这里类里来维护，所有数据源只有第一次去Jndi存取
 * 
 */
public class JndiDataSourceFactory extends DataSourceFactory {

	/**
	 * Keyed by the JTA data source name only, so units sharing that name receive the same object.
	 */
	private static Map<String, DataSource> datasources = new HashMap<String, DataSource>(3);

	@Override
	public String getVendor() {
		return null;
	}

	@Override
	public DataSource createDataSource(PersistenceUnit persistenceUnit, TransactionManager transactionManager) {
		final String dsName = persistenceUnit.getJtaDataSourceName();
		if (!datasources.containsKey(dsName)) {
			JndiTemplate jt = new JndiTemplate();
			DataSource ds = null;
			try {
				ds = (DataSource) jt.lookup(persistenceUnit.getJtaDataSourceName(), DataSource.class);
				// Cached only after a successful lookup. If it throws, nothing is cached and the
				// next call tries again.
				datasources.put(dsName, ds);
			} catch (Exception ex) {
				// Any lookup failure, checked or unchecked, is wrapped with the data source name.
				throw new DataSourceException("Failed to look up data source: " + dsName, ex);
			}
		}
		return datasources.get(dsName);
	}

	/**
	 * Does nothing, so the cached entry survives and later calls for the same name return the same
	 * object.
	 */
	@Override
	public void shutdownDataSource(DataSource dataSource) {

	}
}
