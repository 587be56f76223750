package com.ixvavia.platform.component.scheduler.impl.taskstore;

import org.apache.commons.logging.Log;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;

/**
 * Standard Quartz JDBC delegate with two static boolean helpers; both constructors only pass their
 * arguments on.
 */
public class CommonDelegate extends StdJDBCDelegate {

	public CommonDelegate(Log log, String tablePrefix, String instanceId) {
		super(log, tablePrefix, instanceId);
	}

	/**
	 * <p>
	 * Create new CommonDelegate instance.
	 * </p>
	 * 
	 * @param log
	 *            the logger to use during execution
	 * @param tablePrefix
	 *            the prefix of all table names
	 * @param instanceId
	 *            the instance Id
	 */
	public CommonDelegate(Log log, String tablePrefix, String instanceId, Boolean useProperties) {
		super(log, tablePrefix, instanceId, useProperties);
	}

	/**
	 * true gives 1 and false gives 0; toBooleanChar below returns the same digits as strings.
	 */
	public static int toBooleanInt(boolean theBoolean) {
		if (String.valueOf(theBoolean).equals("true"))
			return 1;
		return 0;
	}

	public static String toBooleanChar(boolean theBoolean) {
		if (String.valueOf(theBoolean).equals("true"))
			return "1";
		return "0";
	}

}
