package com.ixvavia.platform.component.scheduler.impl.taskstore;

import org.apache.commons.logging.Log;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;

/**
 * Quartz JDBC delegate for Informix, chosen by SchedulerFacade from the database product name; Quartz
 * creates it by reflection through one of these constructors.
 */
public class InformixDelegate extends StdJDBCDelegate {

	public InformixDelegate(Log log, String tablePrefix, String instanceId) {
		super(log, tablePrefix, instanceId);
	}

	public InformixDelegate(Log log, String tablePrefix, String instanceId, Boolean useProperties) {
		super(log, tablePrefix, instanceId, useProperties);
	}
}
