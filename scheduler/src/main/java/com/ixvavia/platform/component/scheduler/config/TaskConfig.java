/*
 * Holds a method task's settings as a serializable bean with plain accessors and no checks or
 * defaults beyond Java's.
 */
package com.ixvavia.platform.component.scheduler.config;

import java.io.Serializable;

/**
 * Method task settings for SchedulerConfigUtil.addTask/updateTask: the task runs
 * className.newInstance().methodName(params).
 */
public class TaskConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskName;
	private String className;
	private String methodName;
	/**
	 * Arguments for the method; SchedulerTest passes a String and an Integer to match
	 * hello(String, Integer).
	 */
	private Object[] params;
	/**
	 * True makes the task stateful; SchedulerTest expects such a task never to run twice at once.
	 */
	private boolean stateful;

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	public boolean isStateful() {
		return stateful;
	}

	public void setStateful(boolean stateful) {
		this.stateful = stateful;
	}
}
