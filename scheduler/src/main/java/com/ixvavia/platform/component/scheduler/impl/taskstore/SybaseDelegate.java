package com.ixvavia.platform.component.scheduler.impl.taskstore;

import org.apache.commons.logging.Log;
import org.quartz.impl.jdbcjobstore.MSSQLDelegate;

public class SybaseDelegate extends MSSQLDelegate {

	public SybaseDelegate(Log log, String tablePrefix, String instanceId) {
		super(log, tablePrefix, instanceId);
	}
	
	/**
	 * <p>
	 * Create new SybaseDelegate instance.
	 * </p>
	 * 
	 * @param log
	 *            the logger to use during execution
	 * @param tablePrefix
	 *            the prefix of all table names
	 * @param instanceId
	 *            the instance Id
	 */
	public SybaseDelegate(Log log, String tablePrefix, String instanceId, Boolean useProperties) {
		super(log, tablePrefix, instanceId,useProperties);
	}

}
