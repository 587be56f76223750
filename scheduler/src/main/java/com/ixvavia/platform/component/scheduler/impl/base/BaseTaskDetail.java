/*
 * Holds what a scheduled task needs in order to run: a task name, a target and an operation to
 * invoke with its arguments, a stateful flag, an ordered set of listeners and a map of job data
 * passed on to Quartz. Subclasses mark the kind of task, and invokers read these values back
 * through the TaskDetail getters.
 */
package com.ixvavia.platform.component.scheduler.impl.base;

import com.ixvavia.platform.component.scheduler.task.TaskDetail;
import com.ixvavia.platform.component.scheduler.task.TaskListener;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * InnerTask相关数据集合
 * 
 */
public abstract class BaseTaskDetail implements TaskDetail {

	private static final long				serialVersionUID	= 1L;
	private String							taskName;
	private String							targetName;
	private String							targetOperation;
	private Object[]						targetArgs;
	private boolean							isStateful;
	/**
	 * A LinkedHashSet keeps listeners in the order they were added and ignores a listener added
	 * again if it equals one already held.
	 */
	private Set<TaskListener>				listeners			= new LinkedHashSet<TaskListener>();
	private Map<Object, Object>				quartzJobDataMap	= new LinkedHashMap<Object, Object>(); // 只作为传输介质，非方法支持

	@Override
	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String name) {
		this.taskName = name;
	}

	@Override
	public TaskListener[] getTaskListeners() {
		// Builds a new array on each call, so changing the returned array leaves the registered
		// listeners as they are.
		return listeners.toArray(new TaskListener[0]);
	}

	public void addTaskListener(TaskListener listener) {
		listeners.add(listener);
	}

	public void removeTaskListener(TaskListener listener) {
		listeners.remove(listener);
	}

	public void clearTaskListener() {
		listeners.clear();
	}

	@Override
	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	@Override
	public String getTargetOperation() {
		return targetOperation;
	}

	public void setTargetOperation(String targetOperation) {
		this.targetOperation = targetOperation;
	}

	@Override
	public Object[] getTargetArgs() {
		// Returns the stored array itself, not a copy.
		return targetArgs;
	}

	public void setTargetArgs(Object[] targetArgs) {
		this.targetArgs = targetArgs;
	}

	@Override
	public boolean isStateful() {
		return isStateful;
	}

	public void setStateful(boolean isStateful) {
		this.isStateful = isStateful;
	}

	@Override
	public Map<?, ?> getQuartzJobDataMap() {
		return quartzJobDataMap;
	}

	@Override
	public void putQuartzJobDataMap(Map<?, ?> dataMap) {
		// A null map clears every held entry rather than merging; a non-null map is merged in, and
		// its values replace those under equal keys.
		if (null == dataMap) {
			quartzJobDataMap.clear();
			return;
		}
		quartzJobDataMap.putAll(dataMap);
	}

	@Override
	public TaskDetail clone() {
		// Object.clone makes a shallow copy, so the clone shares the listener set, the data map
		// and the argument array with this instance; if cloning is refused, null is returned.
		TaskDetail res = null;
		try {
			res = (TaskDetail) super.clone();
		} catch (CloneNotSupportedException e) {}
		return res;
	}

}
