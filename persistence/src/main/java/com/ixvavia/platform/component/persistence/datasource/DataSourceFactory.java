/*
 * Contract for pluggable data source providers: createDataSource yields a DataSource for a
 * persistence unit, shutdownDataSource releases it, getVendor reports the provider.
 */
package com.ixvavia.platform.component.persistence.datasource;

import com.ixvavia.platform.component.persistence.parser.PersistenceUnit;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

/**
 * 创建数据源工厂类，不同的数据源就创建和关闭使用不同的类来实现
 */
public abstract class DataSourceFactory {

	public abstract DataSource createDataSource(PersistenceUnit persistenceUnit, TransactionManager transactionManager);

	public abstract void shutdownDataSource(DataSource dataSource);

	public abstract String getVendor();

}
