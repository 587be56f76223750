package com.ixvavia.platform.component.scheduler.impl.taskstore;

import org.apache.commons.logging.Log;
import org.quartz.impl.jdbcjobstore.MSSQLDelegate;

/**
 * Quartz JDBC delegate for SQL Server, chosen by SchedulerFacade from the database product name; Quartz
 * creates it by reflection through one of these constructors.
 */
public class SqlServerDelegate extends MSSQLDelegate {

	public SqlServerDelegate(Log log, String tablePrefix, String instanceId) {
		super(log, tablePrefix, instanceId);
	}

	public SqlServerDelegate(Log log, String tablePrefix, String instanceId, Boolean useProperties) {
		super(log, tablePrefix, instanceId, useProperties);
	}
}
