/*
 * Builds a new XAPool pool on every call, wrapping a StandardXADataSource that holds the JDBC
 * driver, URL and credentials, and binds the pool to the caller's transaction manager. Nothing is
 * cached, so each returned pool needs its own shutdownDataSource call.
 */
package com.ixvavia.platform.component.persistence.datasource;

import com.ixvavia.platform.component.persistence.parser.PersistenceUnit;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.enhydra.jdbc.pool.StandardXAPoolDataSource;
import org.enhydra.jdbc.standard.StandardXADataSource;

public class XAPoolDataSourceFactory extends DataSourceFactory {

	@Override
	public String getVendor() {
		return "XAPool";
	}

	@Override
	public DataSource createDataSource(PersistenceUnit persistenceUnit, TransactionManager transactionManager) {
		StandardXAPoolDataSource sxpds = new StandardXAPoolDataSource(); // 连接池，不是绑定到Jndi中的数据源。
		StandardXADataSource sxds = new StandardXADataSource(); // JDBC数据源，也就是原数据源(重要)
		sxpds.setCheckLevelObject(2);
		sxpds.setDataSourceName(persistenceUnit.getUnitName()); // 数据源名称

		try {
			sxds.setDriverName(persistenceUnit.getDataSourceJdbcDriver()); // 设置Jdbc驱动类名称
			sxds.setUrl(persistenceUnit.getDataSourceJdbcURL()); // 设置Jdbc连接URL
			// Credentials go to both the pool and the underlying XA data source.
			sxpds.setUser(persistenceUnit.getDataSourceJdbcUsername()); // 设置数据库连接认证
			sxds.setUser(persistenceUnit.getDataSourceJdbcUsername());
			sxpds.setPassword(persistenceUnit.getDataSourceJdbcPassword());
			sxds.setPassword(persistenceUnit.getDataSourceJdbcPassword());
			// Blank test queries such as "  " are skipped.
			if (persistenceUnit.getDataSourcePoolTestQuery() != null && !persistenceUnit.getDataSourcePoolTestQuery().trim().equals("")) {
				sxpds.setJdbcTestStmt(persistenceUnit.getDataSourcePoolTestQuery()); // 设置检测语句
			}
			sxpds.setMinSize(persistenceUnit.getDataSourcePoolMinSize());// 最小连接数
			sxpds.setMaxSize(persistenceUnit.getDataSourcePoolMaxSize());// 最大连接数
			sxpds.setLifeTime(86400 * 1000L); // 连接有效时间为一天
			// Scaled by 1000 like the lifetime above, e.g. a max idle time of 300 becomes 300000.
			sxpds.setSleepTime(persistenceUnit.getDataSourcePoolMaxIdleTime() * 1000L); // 连接池维护线程检测间隔
			// Same scaling, e.g. a connect timeout of 30 becomes 30000.
			sxpds.setDeadLockRetryWait(persistenceUnit.getDataSourcePoolConnectTimeout() * 1000); // 连接等待时间
			sxpds.setDeadLockMaxWait(120 * 1000L); // 检测死锁的等待时间
		} catch (Exception e) {
			throw new DataSourceException("Failed to create data source: " + persistenceUnit.getUnitName(), e);
		}

		// Runs outside the try, only after every setting above succeeded.
		sxpds.setTransactionManager(transactionManager);
		sxpds.setDataSource(sxds);
		return sxpds;
	}

	/**
	 * Accepts only pools built by this factory; any other DataSource fails the cast with
	 * ClassCastException.
	 */
	@Override
	public void shutdownDataSource(DataSource dataSource) {
		// false：不等待连接全部返回
		((StandardXAPoolDataSource) dataSource).shutdown(false);
	}

}
