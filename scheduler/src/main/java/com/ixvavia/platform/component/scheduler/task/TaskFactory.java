package com.ixvavia.platform.component.scheduler.task;

import com.ixvavia.platform.component.scheduler.impl.base.MethodTaskDetail;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * 任务类型的工厂<br>
 *
 *
 */
public class TaskFactory {

    /**
     * 创建一个普通的POJO的方法的调用的任务
     * 
     * @param taskName 任务的名字
     * @param taskClassName 类目标的名字，这里指定的是方法所在类的完整路径
     * @param taskMethodName 要调用方法的名字
     * @param taskMethodArgs 方法的参数的类型的名字列表
     * @param isStateful 是否是有状态的任务
     * @return 方法调用任务
     */
    public static TaskDetail getMethodTask(String taskName, String taskClassName,
            String taskMethodName, Object[] taskMethodArgs, boolean isStateful) {
        // An empty listener array, not null, is passed, so the task is created with no listeners.
        return getMethodTask(taskName, taskClassName, taskMethodName, taskMethodArgs, new TaskListener[0], isStateful);
    }

    /**
     * 创建一个普通的POJO的方法的调用的任务
     * 
     * @param taskName 任务的名字
     * @param taskClassName 类目标的名字，这里指定的是方法所在类的完整路径
     * @param taskMethodName 要调用方法的名字
     * @param taskMethodArgs 方法的参数的类型的名字列表
     * @param listeners 任务的执行监听器
     * @param isStateful 是否是有状态的任务
     * @return 方法调用任务
     */
    public static TaskDetail getMethodTask(String taskName, String taskClassName,
            String taskMethodName, Object[] taskMethodArgs, TaskListener[] listeners, boolean isStateful) {

        MethodTaskDetail methodtask = new MethodTaskDetail();
        methodtask.setTaskName(taskName);
        methodtask.setTargetName(taskClassName);
        methodtask.setTargetOperation(taskMethodName);
        methodtask.setTargetArgs(taskMethodArgs);

        // A null listener array is accepted and treated as no listeners. Otherwise listeners are
        // added in array order.
        if (listeners != null) {
            for (TaskListener listener : listeners) {
                methodtask.addTaskListener(listener);
            }
        }
        methodtask.setStateful(isStateful);
        return methodtask;
    }

    /**
     * 加入一个Quartz原生的Job，quartzJob实现了StatefulJob时为有状态的任务
     * 
     * @param taskName 任务的名字
     * @param quartzJob Quartz原生的Job
     * @return 其他任务
     */
    public static TaskDetail getQuartzJobTask(String taskName, Job quartzJob) {
        // Only the job's class name is recorded, not the instance itself. For a null quartzJob
        // only the task name is set, and everything else keeps the MethodTaskDetail defaults.
        MethodTaskDetail methodtask = new MethodTaskDetail();
        methodtask.setTaskName(taskName);

        if (quartzJob != null) {
            methodtask.setTargetName(quartzJob.getClass().getName());
            // Quartz的Job实现的是execute方法
            methodtask.setTargetOperation("execute");
            // The argument list holds the type name of JobExecutionContext, matching the single
            // parameter of Job.execute.
            methodtask.setTargetArgs(new Object[] { JobExecutionContext.class
                    .getName() });
            // Statefulness follows the StatefulJob marker interface alone.
            if (quartzJob instanceof StatefulJob) {
                methodtask.setStateful(true);
            } else {
                methodtask.setStateful(false);
            }
        }
        return methodtask;
    }

}
