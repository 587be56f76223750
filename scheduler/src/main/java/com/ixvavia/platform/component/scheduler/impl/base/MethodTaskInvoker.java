/*
 * Runs a MethodTaskDetail by passing its target class name, method name and arguments to
 * MethodInvokerHelper and returning what the method returns.
 */
package com.ixvavia.platform.component.scheduler.impl.base;

import com.ixvavia.platform.component.scheduler.impl.TaskInvoker;
import com.ixvavia.platform.component.scheduler.task.TaskDetail;

/**
 * 基本调用器，封装Method反射事件
 * 
 */
public class MethodTaskInvoker implements TaskInvoker {

	@Override
	public Object invoke(TaskDetail taskDetail) throws Throwable {
		Object result = null;
		// A null detail, or any other detail type, runs nothing and yields null.
		if (taskDetail != null && taskDetail instanceof MethodTaskDetail) {
			MethodTaskDetail methodtaskDetail = (MethodTaskDetail) taskDetail;
			String targetClassName = methodtaskDetail.getTargetName();
			String methodName = methodtaskDetail.getTargetOperation();
			Object[] arguments = methodtaskDetail.getTargetArgs();

			result = MethodInvokerHelper.invoke(targetClassName, methodName, arguments);
		}
		return result;
	}

}
