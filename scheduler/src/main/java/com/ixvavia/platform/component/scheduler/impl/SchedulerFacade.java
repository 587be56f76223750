/*
 * Wraps one Quartz scheduler for one application: it builds a StdSchedulerFactory lazily from
 * built-in defaults plus configured properties, using an in-memory store when no datasource is
 * named, or a JDBC store whose table prefix, driver delegate and lock query are derived from the
 * scheduler name and database product, creating the tables as it goes. Tasks become durable
 * JobDetails in a group named after the application, and their triggers get generated names in a
 * per-job trigger group. Add, update, delete, pause and resume calls run inside a JTA transaction
 * that is begun only when none is active on the thread. Read methods report task names, aggregated
 * task states and detail maps. configure must come before the first call that obtains the
 * scheduler; stop discards the factory so the next call rebuilds it from the current
 * configuration.
 */
package com.ixvavia.platform.component.scheduler.impl;

import com.ixvavia.platform.component.common.extension.ExtensionLoadException;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.utils.DateUtils;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.scheduler.SchedulerRuntimeException;
import com.ixvavia.platform.component.scheduler.impl.base.BaseTaskDetail;
import com.ixvavia.platform.component.scheduler.impl.base.MethodTaskDetail;
import com.ixvavia.platform.component.scheduler.impl.taskstore.InformixDelegate;
import com.ixvavia.platform.component.scheduler.impl.taskstore.SqlServerDelegate;
import com.ixvavia.platform.component.scheduler.impl.taskstore.SybaseDelegate;
import com.ixvavia.platform.component.scheduler.task.TaskDetail;
import com.ixvavia.platform.component.scheduler.trigger.TriggerWrapper;
import com.ixvavia.platform.component.transaction.TransactionManagerFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.transaction.TransactionManager;

import org.apache.commons.lang.ClassUtils;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.jdbcjobstore.DB2v6Delegate;
import org.quartz.impl.jdbcjobstore.DB2v7Delegate;
import org.quartz.impl.jdbcjobstore.DB2v8Delegate;
import org.quartz.impl.jdbcjobstore.JobStoreSupport;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类提供了一些简单的方法来实现任务调度的常用功能<br>
 * <li>调度器的开始和停止</li> <li>新增，修改，删除调度任务</li> <li>修改任务的触发器</li> <li>获取任务的相关信息</li>
 * 
 */
public class SchedulerFacade
{
    private static Logger logger = LoggerFactory.getLogger(SchedulerFacade.class);
    
    /**
     * 状态：正常
     */
    public static final int STATE_NORMAL   = 0;
    /**
     * 状态：暂停
     */
    public static final int STATE_PAUSED   = 1;
    /**
     * 状态：停止
     */
    public static final int STATE_COMPLETE = 2;
    /**
     * 状态：错误
     */
    public static final int STATE_ERROR    = 3;
    
    /**
     * 执行服务的任务
     */
    public static final int TASK_TYPE_SERVICE = 1;
    /**
     * 执行java类的任务
     */
    public static final int TASK_TYPE_JAVA    = 3;
    /**
     * 以quartz类形式执行的任务
     */
    public static final int TASK_TYPE_QUARTZ  = 4;
    /**
     * 其他形式任务
     */
    public static final int TASK_TYPE_OTHER   = 5;
    
    /**
     * Key under which toJobDetail stores the TaskDetail in the job's JobDataMap; getTaskDetail
     * reads the same key back to classify the task and return its detail, so both sides depend on
     * this value.
     */
    public static final String TASK_DETAIL_KEY = "__task_detail_info";
    
    /**
     * Every trigger name built in the private addTask starts with this prefix, followed by the
     * value of getNext.
     */
    private static final String TRIGGER_NAME_PREFIX = "cap:trigger:";
    
    /**
     * 应用名
     */
    private String              appName;
    /**
     * 组名
     */
    private String              jobGroupName;
    
    /**
     * Counter shared by all instances; it is only read and advanced inside the static synchronized
     * getNext, which serializes access on the class.
     */
    private static long         uniqueId      = 0L;
    
    private synchronized static String getNext()
    {
        // Joins the current milliseconds with the counter, so two calls in the same millisecond
        // still differ: at 1000 ms with the counter at 7 the result is "10007", and a second call
        // in that millisecond gives "10008". The counter is never reset.
        return String.valueOf(System.currentTimeMillis()) + (uniqueId++);
    }
    
    /**
     * 配置信息
     */
    private Properties          schedulerProp     = new Properties();
    /**
     * Working copy that getSchedulerInstance rebuilds from schedulerProp each time it creates a
     * factory; createSchedulerFactory writes derived values such as the table prefix and driver
     * delegate into it. While it is empty the property getters fall back to schedulerProp, and
     * stop leaves it filled, so the derived values stay readable after shutdown.
     */
    private Properties          schedulerPropTrue = new Properties();
    
    /* 当前调度器 */
    private StdSchedulerFactory sf;
    
    /* 定时调度器名 */
    private String              schedulerName = null;
    
    public String getSchedulerName()
    {
        return schedulerName;
    }
    
    /**
     * 构造方法
     * @param appName 应用名
     * @param schedulerName 调度器名
     */
    public SchedulerFacade(String appName, String schedulerName)
    {
        this.appName = appName;
        // Every job this instance adds lives in this group, and every lookup, pause and delete is
        // limited to it: appName "crm" gives "cap:group:crm", a null appName gives
        // "cap:group:default".
        this.jobGroupName = "cap:group:" + (this.appName == null ? "default" : this.appName);
        
        // A null name, or one equal to "default" after trimming and ignoring case, becomes
        // "default"; any other name is only lowercased, so "Orders" becomes "orders". The result
        // is the Quartz instance name and, in createSchedulerFactory, the source of the default
        // table prefix.
        if (schedulerName == null || schedulerName.trim().equalsIgnoreCase("default"))
        {
            schedulerName = "default";
        }
        if (schedulerName != null)
        {
            schedulerName = schedulerName.toLowerCase();
        }
        this.schedulerName = schedulerName;
        
        /* initialize scheduler */
        
        schedulerProp.setProperty("org.quartz.scheduler.instanceName", schedulerName);
        // These defaults are written before configure can run, so any key passed to configure
        // replaces them; "AUTO" lets Quartz generate the instance id itself.
        schedulerProp.setProperty("org.quartz.scheduler.instanceId", "AUTO");
        schedulerProp.setProperty("org.quartz.scheduler.rmi.export", "false");
        schedulerProp.setProperty("org.quartz.scheduler.rmi.proxy", "false");
        schedulerProp.setProperty("org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false");
        
        // A fixed pool of 10 threads runs the jobs, and the threads take the context class loader
        // of the thread that builds the scheduler.
        schedulerProp.setProperty("org.quartz.threadPool.class", SimpleThreadPool.class.getName());
        schedulerProp.setProperty("org.quartz.threadPool.threadCount", "10");
        schedulerProp.setProperty("org.quartz.threadPool.threadPriority", "5");
        schedulerProp.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
        
        // In-memory store as default; createSchedulerFactory sets it again whenever no datasource
        // is configured and keeps the configured store class only when a datasource is named.
        schedulerProp.setProperty("org.quartz.jobStore.class", RAMJobStore.class.getName());
        
        /* if a Trigger misfires, the time (in ms) to wait before considering it to have definitely misfired */
        schedulerProp.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
        
    }
    
    public void configure(Map<String, String> schedulerConfigProp)
    {
        // Merges on top of the defaults. The values only reach Quartz when getSchedulerInstance
        // next builds a factory, so a call made while a factory exists takes effect only after
        // stop and the next creation.
        this.schedulerProp.putAll(schedulerConfigProp);
    }
    
    /**
     * 启动调度器
     * 
     * @return 启动调度器是否成功
     */
    public boolean start()
    {
        // Returns early when the scheduler already runs; otherwise getSchedulerInstance may first
        // create the factory, and with a JDBC store also the tables, before start is called.
        if (isStarted())
        {
            return true;
        }
        
        try
        {
            synchronized (this)
            {
                // Holding this object's lock while starting keeps a concurrent stop, which takes
                // the same lock, from discarding the factory in the middle of the start.
                getSchedulerInstance().start();
            }
            return true;
        }
        catch (SchedulerException e)
        {
            // Only SchedulerException is turned into false; runtime exceptions pass to the caller.
            logger.error("Scheduler startup error!", e);
            return false;
        }
    }
    
    /**
     * 停止定时调度器
     * 
     * @return 是否成功停止定时调度器
     */
    public boolean stop()
    {
        return stop(false);
    }
    
    /**
     * 停止定时调度器
     * 
     * @param isDestroyTable 是否销毁数据库表
     * @return 是否成功停止定时调度器
     */
    public boolean stop(boolean isDestroyTable)
    {
        try
        {
            // A scheduler created in standby, for example by adding tasks, is shut down as well.
            if (sf != null)
            {
                // Checked again under the lock so two concurrent stops shut down only once;
                // setting sf to null makes the next getSchedulerInstance build a new factory from
                // the current configuration.
                synchronized (this)
                {
                    if (sf != null)
                    {
                        sf.getScheduler().shutdown();
                        sf = null;
                    }
                }
            }
            
            // Runs after the shutdown because destroyQuartzDatabaseTable refuses while isStarted
            // is true, and with sf now null isStarted returns false.
            if (isDestroyTable)
                destroyQuartzDatabaseTable();
            
            return true;
        }
        catch (Throwable e)
        {
            // Any failure, including one from dropping tables, is logged and reported as false
            // rather than thrown.
            logger.error("Scheduler stop error!", e);
            return false;
        }
    }
    
    /**
     * 获取 <j2ee component jobStore tableprefix>
     */
    private String getQuartzTablePrefix()
    {
        // Prefers the snapshot the factory was built from, which holds the derived prefix; before
        // the first creation it returns only the configured value, which may be null.
        if (this.schedulerPropTrue.isEmpty() == true)
        {
            return this.schedulerProp.getProperty("org.quartz.jobStore.tablePrefix");
        }
        return this.schedulerPropTrue.getProperty("org.quartz.jobStore.tablePrefix");
    }
    
    /**
     * Destroy quartz tables
     */
    private void destroyQuartzDatabaseTable() throws Throwable
    {
        // Refuses to drop tables under a running scheduler; stop(true) calls this only after the
        // shutdown, so the check passes there.
        if (isStarted())
        {
            throw new SchedulerException("Scheduler is running, can not destroy quartz database table!");
        }
        
        // Datasource and prefix come from the snapshot when it exists, so the tables dropped are
        // the ones createSchedulerFactory named.
        QuartzTableHelper.dropQuartzTable(this.getDatasourceName(), this.getQuartzTablePrefix());
    }
    
    /**
     * 调度器是否启动
     * 
     * @return true/false
     */
    public boolean isStarted()
    {
        synchronized (this)
        {
            // Without a factory the scheduler counts as not started; this method never creates
            // one.
            if (sf != null)
            {
                try
                {
                    SchedulerMetaData md = sf.getScheduler().getMetaData();
                    // A scheduler that was started and later shut down reports false, and so does
                    // one that was created but never started.
                    return (md.isStarted() && !md.isShutdown());
                }
                catch (SchedulerException e)
                {
                    // Errors reading the metadata are treated as not started.
                    return false;
                }
            }
        }
        return false;
    }
    
    public boolean isClustered()
    {
        String isClustered = null;
        // Same source rule as getQuartzTablePrefix: the factory snapshot when present, otherwise
        // the raw configuration.
        if (this.schedulerPropTrue.isEmpty() == true)
        {
            isClustered = this.schedulerProp.getProperty("org.quartz.jobStore.isClustered");
        }
        else
        {
            isClustered = this.schedulerPropTrue.getProperty("org.quartz.jobStore.isClustered");
        }
        
        // Only the text "true", in any case, counts; a missing key or any other value gives false.
        if ("true".equalsIgnoreCase(isClustered))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * 获取 <j2ee component jobStore dataSource>
     */
    public String getDatasourceName()
    {
        // Reads the snapshot once a factory was built, otherwise the configured value; this is the
        // key createSchedulerFactory tests with StringUtils.isNullOrBlank to choose between the
        // in-memory and the configured store.
        if (this.schedulerPropTrue.isEmpty() == true)
        {
            return this.schedulerProp.getProperty("org.quartz.jobStore.dataSource");
        }
        return this.schedulerPropTrue.getProperty("org.quartz.jobStore.dataSource");
    }
    
    /**
     * 获取定时调度器实例
     * 
     * @return 定时调度器实例
     * @throws SchedulerException
     */
    public Scheduler getSchedulerInstance() throws SchedulerException
    {
        
        // Double-checked creation: the unlocked test keeps the common path cheap, and the second
        // test under the lock on schedulerPropTrue stops two threads from building two factories.
        if (sf == null)
        {
            synchronized (this.schedulerPropTrue)
            {
                if (sf == null)
                {
                    // The snapshot is rebuilt from scratch so derived values from an earlier
                    // factory do not carry into this one.
                    this.schedulerPropTrue.clear();
                    this.schedulerPropTrue.putAll(this.schedulerProp);
                    // If createSchedulerFactory throws, for example while creating tables, sf
                    // stays null and the next call tries the whole creation again.
                    sf = createSchedulerFactory(this.getSchedulerName(), this.schedulerPropTrue);
                    sf.getScheduler();// 创建数据库表成功后再去建立schedulerinstance
                }
            }
            
        }
        
        return sf.getScheduler();
        
    }
    
    private static boolean classAssignableFrom(String subFullClassName, String parentFullClassName)
    {
        // Both names are resolved through loadClass, which tries two class loaders before giving
        // up.
        Class subClass = loadClass(subFullClassName);
        Class parentClass = loadClass(parentFullClassName);
        return ClassUtils.isAssignable(subClass, parentClass);
    }
    
    private static Class loadClass(String fullClassName)
    {
        try
        {
            // The loader of this class is tried first; the thread's context loader is the fallback
            // for classes this loader cannot see.
            return ClassUtils.getClass(SchedulerFacade.class.getClassLoader(), fullClassName);
        }
        catch (Throwable e)
        {
            try
            {
                return ClassUtils.getClass(Thread.currentThread().getContextClassLoader(), fullClassName);
            }
            catch (Throwable e1)
            {}
        }
        // Reached only when both loaders failed; the errors from both attempts are discarded.
        return null;
    }
    
    private static StdSchedulerFactory createSchedulerFactory(String schedulerName, Properties schedulerPropTrue)
            throws SchedulerException
    {
        // Reads and writes the snapshot rather than schedulerProp, so the caller's snapshot ends
        // up holding exactly what the factory is built from.
        String datasourceName = schedulerPropTrue.getProperty("org.quartz.jobStore.dataSource");
        // No datasource means the in-memory store, whatever store class was configured, and no
        // tables are touched.
        if (StringUtils.isNullOrBlank(datasourceName))
        {
            schedulerPropTrue.setProperty("org.quartz.jobStore.class", RAMJobStore.class.getName());
        }
        else
        {
            // Prefix, delegate and table setup apply only to store classes assignable to
            // JobStoreSupport; any other configured store is handed to Quartz unchanged.
            if (classAssignableFrom(schedulerPropTrue.getProperty("org.quartz.jobStore.class"),
                    JobStoreSupport.class.getName()))
            {
                // Prefix lookup order: the Quartz key, then a plain "TablePrefix" key, then a
                // value derived from the scheduler name.
                String tablePrefix = schedulerPropTrue.getProperty("org.quartz.jobStore.tablePrefix");
                if (tablePrefix == null || tablePrefix.trim().length() == 0)
                {
                    tablePrefix = schedulerPropTrue.getProperty("TablePrefix");
                }
                if (tablePrefix == null || tablePrefix.trim().length() == 0)
                {
                    // The default scheduler uses "CAP_QRTZ_". Other names are cut to their first
                    // 10 characters before "_" is added, so "report-engine-main" is first cut to
                    // "report-eng".
                    if (schedulerName.equalsIgnoreCase("default"))
                    {
                        tablePrefix = "CAP_QRTZ_";
                    }
                    else
                    {
                        if (schedulerName.length() > 10)
                        {
                            schedulerName = schedulerName.substring(0, 10);
                        }
                        tablePrefix = StringUtils.concat(schedulerName, "_");
                    }
                }
                // Every hyphen becomes an underscore, so the cut name "report-eng" appears in the
                // prefix as "report_eng"; configured prefixes get the same replacement.
                tablePrefix = tablePrefix.replace('-', '_');
                // Written back so Quartz and getQuartzTablePrefix both see the final prefix.
                schedulerPropTrue.put("org.quartz.jobStore.tablePrefix", tablePrefix);
                
                try
                {
                    Connection conn = null;
                    try
                    {
                        // The connection is used only to read the product name and major version,
                        // and the finally block closes it before the tables are created.
                        conn = QuartzTableHelper.checkDatasource(datasourceName);
                        String databaseProductName = QuartzTableHelper.getProductName(conn);
                        int databaseMajorVersion = QuartzTableHelper.getMajorVersion(conn);
                        // Product names are matched by lowercase substring. For DB2, major
                        // versions 6 and 7 get their own delegates and every other version gets
                        // the v8 delegate, so a DB2 reporting version 9 uses DB2v8Delegate.
                        if (databaseProductName.toLowerCase().indexOf("db2") != -1)
                        {
                            switch (databaseMajorVersion)
                            {
                                case 6:
                                    schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass",
                                            DB2v6Delegate.class.getName());
                                    break;
                                case 7:
                                    schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", DB2v7Delegate.class
                                            .getName());
                                    break;
                                default:
                                    schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", DB2v8Delegate.class
                                            .getName());
                                    break;
                            }
                        }
                        else if (databaseProductName.toLowerCase().indexOf("oracle") != -1)
                        {
                            
                        }
                        else if (databaseProductName.toLowerCase().indexOf("sql server") != -1)
                        {
                            // The {0} placeholder is where Quartz puts the table prefix, so with
                            // "CAP_QRTZ_" the lock query reads CAP_QRTZ_LOCKS.
                            schedulerPropTrue.put("org.quartz.jobStore.selectWithLockSQL",
                                    "SELECT * FROM {0}LOCKS WITH (ROWLOCK) WHERE LOCK_NAME = ? ");// 覆盖默认配置项，使用适合SQLServer库的语句。
                            schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", SqlServerDelegate.class
                                    .getName());
                        }
                        else if (databaseProductName.toLowerCase().indexOf("informix") != -1)
                        {
                            schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", InformixDelegate.class
                                    .getName());
                        }
                        else if (databaseProductName.toLowerCase().indexOf("adaptive server enterprise") != -1)
                        {
                            // Adaptive Server Enterprise takes a HOLDLOCK on the lock row, while
                            // Adaptive Server IQ below uses a plain select; both use
                            // SybaseDelegate.
                            schedulerPropTrue.put("org.quartz.jobStore.selectWithLockSQL",
                                    "SELECT * FROM {0}LOCKS HOLDLOCK WHERE LOCK_NAME = ? ");
                            schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", SybaseDelegate.class
                                    .getName());
                        }
                        else if (databaseProductName.toLowerCase().indexOf("sybase adaptive server iq") != -1)
                        {
                            schedulerPropTrue.put("org.quartz.jobStore.selectWithLockSQL",
                                    "SELECT * FROM {0}LOCKS WHERE LOCK_NAME = ? ");
                            schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", SybaseDelegate.class
                                    .getName());
                        }
                        else if (databaseProductName.toLowerCase().indexOf("mysql") != -1)
                        {
                            
                        }
                        else
                        {
                            // Oracle and MySQL keep whatever delegate was configured; a product
                            // matched by none of the branches stops factory creation here.
                            throw new SchedulerException("not support this database " + databaseProductName);
                        }
                    }
                    finally
                    {
                        if (conn != null)
                        {
                            conn.close();
                        }
                    }
                    // Runs after the connection is closed and only for supported products, with
                    // the final prefix.
                    QuartzTableHelper.createQuartzTable(datasourceName, tablePrefix);
                }
                catch (Throwable e)
                {
                    // Every failure in this block, including the unsupported-database exception,
                    // reaches the caller as a SchedulerException with this message, so start
                    // reports it as false.
                    throw new SchedulerException("Create quartz table error", new Exception(e));
                }
            }
        }
        
        // Quartz builds the scheduler from the snapshot, including any derived prefix, delegate
        // and lock query.
        return new StdSchedulerFactory(schedulerPropTrue);
        
    }
    
    /**
     * 添加一个无触发器的任务<br>
     * 任务紧接着被初始化但是不会被调度执行
     * 
     * @param taskDetail 任务描述信息
     */
    public void addTask(TaskDetail taskDetail) throws SchedulerRuntimeException
    {
        
        try
        {
            // isReplace is true and isExistedException false, so an existing job of the same name
            // is replaced and an addJob failure is not raised. No triggers are passed, so the job
            // is only stored, which works because toJobDetail makes it durable.
            addTask(this.toJobDetail(taskDetail), null, true, false, false);
        }
        catch (Exception e)
        {
            logger.error(new StringBuilder("AddTask [task=").append(taskDetail.getTaskName()).append("] error!")
                    .toString(), e);
            throw new SchedulerRuntimeException("AddTask Error!", e);
        }
    }
    
    /**
     * 添加触发器到指定的任务，任务将会被调度执行
     * 
     * @param taskName 任务名
     * @param triggers 新的触发器，任务以新触发器的规则执行
     */
    public void addTrigger(String taskName, TriggerWrapper[] triggers) throws SchedulerRuntimeException
    {
        try
        {
            Scheduler sched = getSchedulerInstance();
            // Reuses the stored job detail; with isReplace false the addJob for that existing job
            // fails and is ignored because isExistedException is false, so the new triggers are
            // added next to the old ones and run at once.
            JobDetail jobDetail = sched.getJobDetail(taskName, this.jobGroupName);
            addTask(jobDetail, triggers, false, false, true);
        }
        catch (Exception e)
        {
            logger.error(new StringBuilder("ReSchedule [task=").append(taskName).append("] error!").toString(), e);
            throw new SchedulerRuntimeException(
                    "reScheduleTask(String taskName, Trigger trigger)", e);
        }
    }
    
    /**
     * 添加一个有触发规则的任务
     * @param taskDetail 任务描述信息
     * @param trigger 触发器
     * @throws SchedulerRuntimeException
     */
    public void addTask(TaskDetail taskDetail, TriggerWrapper trigger) throws SchedulerRuntimeException
    {
        // A null task or trigger makes this a silent no-op; otherwise it behaves like the array
        // form with a single trigger.
        if (taskDetail != null && trigger != null)
        {
            addTask(taskDetail, new TriggerWrapper[]
            {
            trigger });
        }
        else
        {
            return;
        }
    }
    
    /**
     * 添加一个有触发规则的任务
     * @param taskDetail 任务描述信息
     * @param triggers 一组触发器
     * @throws SchedulerRuntimeException
     */
    public void addTask(TaskDetail taskDetail, TriggerWrapper[] triggers) throws SchedulerRuntimeException
    {
        if (taskDetail != null && triggers != null)
        {
            // Replaces any job of the same name and lets the triggers run right away.
            addTask(taskDetail, triggers, true, true);
        }
        else
            return;
    }
    
    /**
     * 添加一个有触发规则的任务, 由isLaunchingAtOnce决定任务是否立即执行
     * @param taskDetail 任务描述信息
     * @param triggers 一组触发器
     * @param isReplace 是否替换已存在的任务
     * @param isLaunchingAtOnce 是否立即执行
     * @throws SchedulerRuntimeException
     */
    public void addTask(TaskDetail taskDetail, TriggerWrapper[] triggers, boolean isReplace, boolean isLaunchingAtOnce)
            throws SchedulerRuntimeException
    {
        if (taskDetail == null || triggers == null)
            return;
        
        try
        {
            // Passing true for isExistedException means a failing addJob rolls back and fails the
            // whole call, unlike addTask without triggers.
            this.addTask(this.toJobDetail(taskDetail), triggers, isReplace, true, isLaunchingAtOnce);
        }
        catch (Exception e)
        {
            logger.error(new StringBuilder("AddTask [task=").append(taskDetail.getTaskName()).append("] error!")
                    .toString(), e);
            throw new SchedulerRuntimeException(new StringBuilder("AddTask [task=").append(taskDetail.getTaskName()).append("] error!")
                    .toString(), e);
        }
    }
    
    /**
     * TaskDetail 转化为 quartz shedduler jobDetail
     * @param taskDetail
     * @return
     */
    private JobDetail toJobDetail(TaskDetail taskDetail)
    {
        // 添加调度任务信息
        JobDetail jobdetail = new JobDetail();
        // Durable, so Quartz keeps the job stored while it has no triggers, for example after
        // addTask without triggers or once all its triggers have finished.
        jobdetail.setDurability(true);
        jobdetail.setGroup(this.jobGroupName);
        
        // A null task yields a durable detail with only the group set.
        if (taskDetail != null)
        {
            jobdetail.setName(taskDetail.getTaskName());
            // Stateful tasks run through StatefulTaskExecuteJob, all others through
            // TaskExecuteJob.
            if (taskDetail.isStateful())
            {
                jobdetail.setJobClass(StatefulTaskExecuteJob.class);
            }
            else
            {
                jobdetail.setJobClass(TaskExecuteJob.class);
            }
            // The TaskDetail object itself goes into the data map first and the task's own Quartz
            // entries second, so an entry using TASK_DETAIL_KEY would overwrite the task.
            jobdetail.getJobDataMap().put(TASK_DETAIL_KEY, taskDetail);
            jobdetail.getJobDataMap().putAll(taskDetail.getQuartzJobDataMap());
        }
        return jobdetail;
    }
    
    /**
     * 将任务加入调度器，并为其注册触发器
     * 
     * @param jobDetail 任务
     * @param triggers 一组触发器
     * @param isReplace 是否替换已存在的任务
     * @param isExistedException 添加任务失败时是否抛出异常
     * @param isLaunchingAtOnce 是否立即执行
     * @throws Exception
     */
    private void addTask(JobDetail jobDetail, TriggerWrapper[] triggers, boolean isReplace,
            boolean isExistedException, boolean isLaunchingAtOnce) throws Exception
    {
        // Created before the transaction begins, so a failed creation leaves no transaction open.
        Scheduler sched = getSchedulerInstance();
        // 开始事务
        javax.transaction.TransactionManager manager = newTxIfNecessary();
        
        try
        {
            // addJob throws when the job exists and isReplace is false, or on any other store
            // failure; isExistedException decides whether that ends the call.
            sched.addJob(jobDetail, isReplace);
        }
        catch (Exception e)
        {
            // When isExistedException is false the failure is ignored and the transaction stays
            // open for the trigger steps below.
            if (isExistedException)
            {
                // 回滚事务
                rollbackTxIfNecessary(manager);
                throw e;
            }
        }
        
        // Without triggers the job is only stored, so the transaction is committed here.
        if(triggers == null || triggers.length == 0){
            // 提交事务
            commitTxIfNecessary(manager);
            return;
        }
        
        try
        {
                // 定义Trigger
                String jobName = jobDetail.getName();
                String jobGroup =  jobDetail.getGroup();
                // A job's triggers share one group made of the job group, a colon and the job
                // name: job "nightly" in "cap:group:crm" gives trigger group
                // "cap:group:crm:nightly".
                String triggerGroup = new StringBuilder(String.valueOf(jobGroup)).append(":").append(jobName).toString();
                for(TriggerWrapper triggerWrapper : triggers){
                    // Null entries are skipped, so an array holding only nulls stores the job
                    // without triggers.
                    if (triggerWrapper == null)
                        continue;
                    
                    // The trigger comes from a clone of the wrapper and then gets the group, a
                    // generated name such as "cap:trigger:10007" and the job's name and group, so
                    // triggers of the same job never share a name.
                    Trigger trigger = triggerWrapper.clone().getTriggerImplementation();
                    trigger.setGroup(triggerGroup);
                    trigger.setName(new StringBuilder(TRIGGER_NAME_PREFIX).append(getNext()).toString());
                    trigger.setJobName(jobName);
                    trigger.setJobGroup(jobGroup);
                    
                    // 添加调度任务
                    sched.scheduleJob(trigger);
                    
                }
                // Pausing after scheduling pauses every trigger of the job, including any it
                // already had; the transaction still commits, so the job is stored but paused.
                if (!isLaunchingAtOnce)
                    sched.pauseJob(jobName, jobGroup);
        }
        catch (SchedulerException e)
        {
            e.printStackTrace();
            // 回滚事务
            rollbackTxIfNecessary(manager);
            // The rollback comes before the rethrow so no transaction begun here stays open on the
            // thread.
            throw e;
        }
        // 提交事务
        commitTxIfNecessary(manager);
    }
    
    /**
     * 更新任务的触发器（即任务的应用规则等），任务的任务函数名不变 <br>
     * 
     * @param taskName 任务名
     * @param trigger 触发器
     * @throws SchedulerRuntimeException 如果更新任务触发器时出错
     */
    public void updateTask(String taskName, TriggerWrapper trigger) throws SchedulerRuntimeException
    {
        if (taskName != null && trigger != null)
        {
            // A null task name or trigger makes this a silent no-op.
            this.updateTask(taskName, new TriggerWrapper[]
            {
            trigger });
        }
        else
            return;
        
    }
    
    /**
     * 更新任务的触发器（即任务的应用规则等），任务的任务函数名不变 <br>
     * 
     * @param taskName 任务名
     * @param triggers 一组触发器
     * @throws SchedulerRuntimeException 如果更新任务触发器时出错
     */
    public void updateTask(String taskName, TriggerWrapper[] triggers) throws SchedulerRuntimeException
    {
        
        if (taskName != null && triggers != null && triggers.length != 0)
        {
            // An empty array is also a no-op; otherwise the new triggers run immediately.
            this.updateTask(taskName, triggers, true);
        }
        else
            return;
    }
    
    /**
     * 更新任务的触发器（即任务的应用规则等），任务的任务函数名不变 <br>
     * 
     * @param taskName 任务名
     * @param triggers 一组触发器
     * @param isLaunchingAtOnce 是否立即执行
     * @throws SchedulerRuntimeException 如果更新任务触发器时出错
     */
    public void updateTask(String taskName, TriggerWrapper[] triggers, boolean isLaunchingAtOnce)
            throws SchedulerRuntimeException
    {
        if (taskName == null || triggers == null || triggers.length == 0)
            return;
        // 开始事务
        javax.transaction.TransactionManager manager = newTxIfNecessary();
        try
        {
            Scheduler sched = getSchedulerInstance();
            // The job detail is read before deleteJob, which also removes the job's triggers;
            // re-adding it with the new triggers therefore replaces every old trigger while
            // keeping the job's data.
            JobDetail jobDetail = sched.getJobDetail(taskName, jobGroupName);
            sched.deleteJob(taskName, jobGroupName);
            // The inner addTask asks for a transaction again while this one is open.
            // newTxIfNecessary then returns null there, and commit or rollback happen only at
            // this level.
            addTask(jobDetail, triggers, true, false, isLaunchingAtOnce);
            
        }
        catch (Exception e)
        {
            // Errors from any step, including the inner addTask, roll back the transaction when
            // this call began it.
            logger.error(new StringBuilder("ReSchedule [task=").append(taskName).append("] error!").toString(), e);
            // 回滚事务
            rollbackTxIfNecessary(manager);
            throw new SchedulerRuntimeException(
                    new StringBuilder("ReSchedule [task=").append(taskName).append("] error!").toString(), e);
        }
        // 提交事务
        commitTxIfNecessary(manager);
    }
    
    /**
     * 如有必要，则开始事务
     * @return 开始事务后的manager，若未开启事务则返回null
     */
    private TransactionManager newTxIfNecessary()
    {
        // The factory is the default extension of the TransactionManagerFactory SPI; without one,
        // each mutating call fails with ExtensionLoadException.
        TransactionManagerFactory transactionManagerFactory = ExtensionLoader.getExtensionLoader(
                TransactionManagerFactory.class).getDefaultExtension();
        if(transactionManagerFactory == null)
        {
            throw new ExtensionLoadException("Not found extension spi "+TransactionManagerFactory.class.getName());
        }
        javax.transaction.TransactionManager manager = transactionManagerFactory.getTransactionManager();
        
        // No transaction manager means the operation runs without a transaction; the null return
        // makes commit and rollback do nothing.
        if(manager == null)
        {
            return null;
        }
        
        // 开启事务失败时返回null
        try
        {
            // A transaction already open on this thread is joined rather than nested.
            if (manager.getStatus() != javax.transaction.Status.STATUS_NO_TRANSACTION)
            {
                // With null returned here, commit and rollback stay with the code that began the
                // open transaction.
                return null;
            }
            // 开始事务
            manager.begin();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // If getStatus or begin fails the error is printed and the call proceeds without a
            // transaction, as the null return signals.
            manager = null;
        }    
        return manager;
    }
    
    /**
     * 如有必要，则回滚事务
     * @param manager
     */
    private void rollbackTxIfNecessary(javax.transaction.TransactionManager manager)
    {
        // Null means this call began no transaction, so there is nothing to roll back. Rollback
        // errors are only printed, letting the caller rethrow its original exception.
        if (manager != null)
            try
            {
                // 回滚事务
                manager.rollback();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
    }
    
    /**
     * 如有必要，则提交事务
     * @param manager
     */
    private void commitTxIfNecessary(javax.transaction.TransactionManager manager)
    {
        // A failed commit is thrown, so the calling operation does not report success.
        if (manager != null)
            try
            {
                // 提交事务
                manager.commit();
            }
            catch (Exception e)
            {
                throw new SchedulerRuntimeException("Commit transaction error!", e);
            }
    }
    
    /**
     * 删除一个任务及其触发规则
     * 
     * @param taskName 任务名
     * @throws SchedulerRuntimeException 如果删除任务时出错
     */
    public void deleteTask(String taskName) throws SchedulerRuntimeException
    {
        // 开始事务
        javax.transaction.TransactionManager manager = newTxIfNecessary();
        try
        {
            Scheduler sched = getSchedulerInstance();
            // The boolean result of deleteJob is not checked, so a name with no job in this group
            // completes without error.
            sched.deleteJob(taskName, this.jobGroupName);
        }
        catch (SchedulerException e)
        {
            logger.error(new StringBuilder("deleteTask [task=").append(taskName).append("] error!").toString(), e);
            // 回滚事务
            rollbackTxIfNecessary(manager);
            throw new SchedulerRuntimeException(new StringBuilder("deleteTask [task=").append(taskName).append("] error!")
                    .toString(), e);
        }
        // 提交事务       
        commitTxIfNecessary(manager);
    }
    
    /**
     * 删除所有任务及其所有的触发器
     * 
     * @throws SchedulerRuntimeException
     */
    public void deleteTask() throws SchedulerRuntimeException
    {
        // 开始事务
        javax.transaction.TransactionManager manager = newTxIfNecessary();
        try
        {
            Scheduler sched = getSchedulerInstance();
            // Only jobs in this instance's group are deleted; jobs in other groups stay.
            for (String jobName : sched.getJobNames(this.jobGroupName))
            {
                sched.deleteJob(jobName, this.jobGroupName);
            }
        }
        catch (SchedulerException e)
        {
            logger.error("deleteTask error!", e);
            // 回滚事务
            rollbackTxIfNecessary(manager);
            throw new SchedulerRuntimeException("deleteTask error!", e );
        }
        // 提交事务        
        commitTxIfNecessary(manager);  
    }
    
    /**
     * 获取所有任务名
     * 
     * @throws SchedulerRuntimeException
     */
    public String[] getAllTaskName() throws SchedulerRuntimeException
    {
        try
        {
            Scheduler sched = getSchedulerInstance();
            return sched.getJobNames(this.jobGroupName);
        }
        catch (SchedulerException e)
        {
            logger.error("getAllTaskName  error!", e);
            throw new SchedulerRuntimeException("getAllTaskName  error!", e );
        }
    }
    
    /**
     * 将指定的任务置于暂停状态, 该任务下一次触发时间不变
     * 
     * @param taskName 任务名
     * @throws SchedulerRuntimeException 如果暂停任务时出错
     */
    public void pauseTask(String taskName) throws SchedulerRuntimeException
    {
        // 开始事务
        javax.transaction.TransactionManager manager = newTxIfNecessary();
        try
        {
            Scheduler sched = getSchedulerInstance();
            sched.pauseJob(taskName, this.jobGroupName);
        }
        catch (SchedulerException e)
        {
            logger.error(new StringBuilder("pauseTask [task=").append(taskName).append("] error!").toString(), e);
            // 回滚事务
            rollbackTxIfNecessary(manager);
            throw new SchedulerRuntimeException(new StringBuilder("pauseTask [task=").append(taskName).append("] error!")
                    .toString(), e);
        }
        // 提交事务        
        commitTxIfNecessary(manager);
    }
    
    /**
     * 将所有任务置于暂停状态
     * 
     * @throws SchedulerException
     */
    public void pauseTask() throws SchedulerException
    {
        // 开始事务
        javax.transaction.TransactionManager manager = newTxIfNecessary();
        try
        {
            Scheduler sched = getSchedulerInstance();
            // Pauses every job in this instance's group; failures are reported as
            // SchedulerRuntimeException even though SchedulerException is declared.
            sched.pauseJobGroup(this.jobGroupName);
        }
        catch (SchedulerException e)
        {
            logger.error("pauseTask error!", e);
            // 回滚事务
            rollbackTxIfNecessary(manager);
            throw new SchedulerRuntimeException("pauseTask error!", e);
        }
        // 提交事务
        commitTxIfNecessary(manager);
    }
    
    /**
     * 恢复指定任务,使处于暂停状态的任务开始恢复执行
     * 
     * @param taskName 任务名
     */
    public void resumeTask(String taskName) throws SchedulerRuntimeException
    {
        // 开始事务
        javax.transaction.TransactionManager manager = newTxIfNecessary();
        try
        {
            Scheduler sched = getSchedulerInstance();
            sched.resumeJob(taskName, this.jobGroupName);
        }
        catch (SchedulerException e)
        {
            logger.error(new StringBuilder("resumeTask [task=").append(taskName).append("] error!").toString(), e);
            // 回滚事务
            rollbackTxIfNecessary(manager);
            throw new SchedulerRuntimeException(new StringBuilder("resumeTask [task=").append(taskName).append("] error")
                    .toString(), e);
        }
        // 提交事务
        commitTxIfNecessary(manager);
    }
    
    /**
     * 恢复所有任务,使处于暂停状态的任务开始恢复执行
     * 
     * @throws SchedulerRuntimeException
     */
    public void resumeTask() throws SchedulerRuntimeException
    {
        // 开始事务
        javax.transaction.TransactionManager manager = newTxIfNecessary();
        try
        {
            Scheduler sched = getSchedulerInstance();
            sched.resumeJobGroup(this.jobGroupName);
        }
        catch (SchedulerException e)
        {
            logger.error("resumeTask error!", e);
            // 回滚事务
            rollbackTxIfNecessary(manager);
            throw new SchedulerRuntimeException("resumeTask error!", e );
        }
        // 提交事务
        commitTxIfNecessary(manager);
    }
    
    /**
     * 获取指定state的任务名（state = 任务中所有触发器的状态）<br>
     * 如果state == STATE_NORMAL，且其中任务中的部分触发器状态为STATE_COMPLETE，则该任务也视为STATE_NORMAL状态
     * 
     * @param state 任务状态(任务中所有触发器的状态)
     * @return 某state的任务名
     */
    public String[] getStateTaskNames(int state)
    {
        
        int[] states = new int[0];
        switch (state)
        {
            // STATE_NORMAL lists a job when any of its triggers is normal or blocked.
            case STATE_NORMAL:
                states = new int[]
                { Trigger.STATE_BLOCKED, Trigger.STATE_NORMAL };
                return getStateTaskName(states, false).toArray(new String[0]);
            case STATE_PAUSED:
                states = new int[]
                { Trigger.STATE_PAUSED };
                return getStateTaskName(states, false).toArray(new String[0]);
            // STATE_COMPLETE is the only case that needs every trigger to match: with triggers
            // [COMPLETE, COMPLETE, NORMAL] the count reaches 2 of 3 and the job is not listed,
            // while STATE_NORMAL lists it.
            case STATE_COMPLETE:
                states = new int[]
                { Trigger.STATE_COMPLETE };
                return getStateTaskName(states, true).toArray(new String[0]);
            case STATE_ERROR:
                states = new int[]
                { Trigger.STATE_ERROR };
                return getStateTaskName(states, false).toArray(new String[0]);
            // Any other value is compared directly with the Quartz trigger state codes, with a
            // single matching trigger enough.
            default:
                states = new int[]
                { state };
                return getStateTaskName(states, false).toArray(new String[0]);
                
        }
    }
    
    /**
     * 获取定时任务中处于某些状态之一的任务名字
     * 
     * @param states 状态
     * @param isAllSatisfy true(满足所有的状态) false(满足其中一种)
     * @return 满足状态的任务名
     */
    private Set<String> getStateTaskName(int[] states, boolean isAllSatisfy) throws SchedulerRuntimeException
    {
        Set<String> jobNameSet = new HashSet<String>();
        
        try
        {
            Scheduler sched = getSchedulerInstance();
            
            // Jobs without triggers never appear in the result, whatever state is asked for,
            // whereas getTaskDetail reports them as complete.
            for (String jobName : sched.getJobNames(this.jobGroupName))
            {
                Trigger[] triggers = sched.getTriggersOfJob(jobName, this.jobGroupName);
                
                if (triggers.length > 0)
                {
                    int satisfyCount = 0;
                    for (Trigger trigger : triggers)
                    {
                        // In any-match mode the loop stops at the first matching trigger, so
                        // satisfyCount is then 1; in all-match mode every trigger is inspected.
                        int triggerState = sched.getTriggerState(trigger.getName(), trigger.getGroup());
                        if (containState(states, triggerState))
                        {
                            satisfyCount++;
                            if (!isAllSatisfy)
                            {
                                break;
                            }
                        }
                    }
                    
                    if (isAllSatisfy)
                    {
                        if (satisfyCount == triggers.length)
                        {
                            jobNameSet.add(jobName);
                        }
                    }
                    else
                    {
                        if (satisfyCount > 0)
                        {
                            jobNameSet.add(jobName);
                        }
                    }
                }
            }
        }
        catch (SchedulerException e)
        {
            logger.error(new StringBuilder().append("getStateTaskName [states=").append(states).append("] error!").toString(), e);
            throw new SchedulerRuntimeException(new StringBuilder().append("getStateTaskName [states=").append(states).append("] error!").toString(), e);
        }
        
        return jobNameSet;
        
    }
    
    private static boolean containState(int[] states, int triggerState)
    {
        for (int state : states)
        {
            if (state == triggerState)
                return true;
        }
        return false;
    }
    
    /**
     * 获取指定任务的信息
     * @param taskName 任务名
     * @return 任务的信息
     */
    public Map<String, Object> getTaskDetail(String taskName)
    {
        // Defaults to the heavy form, which includes the Quartz JobDetail and the original task
        // object.
        return this.getTaskDetail(taskName, true);
    }
    
    /**
     * 获取指定任务的信息
     * @param taskName 任务名
     * @return 任务的信息
     */
    public Map<String, Object> getTaskDetail(String taskName, boolean isHeavy)
    {
        
        try
        {
            Scheduler sched = getSchedulerInstance();
            // Returns null when the task does not exist in this group.
            return getTaskDetail(sched, taskName, isHeavy);
        }
        catch (Exception e)
        {
            logger.error(new StringBuilder("getTaskDetail [taskName=").append(taskName).append("] error!").toString(), e);
            throw new SchedulerRuntimeException(new StringBuilder("getTaskDetail [taskName=").append(taskName).append("] error!")
                    .toString(), e);
        }
    }
    
    /**
     * 获取所有的任务信息
     * @return 所有的任务列表
     */
    public List<Map<String, Object>> getAllTaskDetail()
    {
        return getAllTaskDetail(true);
    }
    
    /**
     * 获取所有的任务信息
     * @param isHeavy 是否包含完整的任务信息
     * @return 所有的任务列表
     */
    public List<Map<String, Object>> getAllTaskDetail(boolean isHeavy)
    {
        
        List<Map<String, Object>> taskList = new ArrayList<Map<String, Object>>();
        
        try
        {
            Scheduler sched = getSchedulerInstance();
            for (String taskName : sched.getJobNames(this.jobGroupName))
            {
                // Each map is built by the same private getTaskDetail, with the same heavy or
                // light choice for every task.
                taskList.add(getTaskDetail(sched, taskName, isHeavy));
            }
        }
        catch (Exception e)
        {
            logger.error("getAllTaskDetail error!", e);
            throw new SchedulerRuntimeException("getAllTaskDetail error!", e );
        }
        return taskList;
    }
    
    /**
     * 获取任务信息
     * @param sched 调度引擎
     * @param taskName 任务名字
     * @return 任务信息
     * @throws SchedulerException
     */
    private Map<String, Object> getTaskDetail(Scheduler sched, String taskName, boolean isHeavy)
            throws SchedulerException
    {
        
        // 获取job基本信息
        JobDetail jobDetail = sched.getJobDetail(taskName, this.jobGroupName);
        // A missing job gives null rather than an empty map.
        if( jobDetail == null )
        {
            return null;
        }
        Map<String, Object> taskMap = new HashMap<String, Object>();
        
        if (isHeavy)
        {
            taskMap.put("quartzJobDetail", jobDetail);
        }
        
        taskMap.put("taskName", taskName);
        taskMap.put("stateful", jobDetail.isStateful());
        
        // 获取jobDetail的JobDataMap
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        Object taskDetail = jobDataMap.get(TASK_DETAIL_KEY);
        // Type and detail entries are only set when a TaskDetail is stored under TASK_DETAIL_KEY;
        // a job without one has no "taskType" or "taskDetail" entry.
        if (taskDetail != null && taskDetail instanceof TaskDetail)
        {
            if (taskDetail instanceof MethodTaskDetail)
            {
                taskMap.put("taskType", TASK_TYPE_JAVA);
            }
            else
            {
                Class jobClass = null;
                try
                {
                    // TASK_TYPE_JAVA depends on the detail's type alone. Other tasks are
                    // classified by loading their target name: a class implementing Quartz Job
                    // gives TASK_TYPE_QUARTZ, and a class that is not a Job or cannot be loaded
                    // gives TASK_TYPE_OTHER.
                    jobClass = Class.forName(((TaskDetail) taskDetail).getTargetName());
                }
                catch (Exception e)
                {}
                if (jobClass != null && Job.class.isAssignableFrom(jobClass))
                {
                    taskMap.put("taskType", TASK_TYPE_QUARTZ);
                }
                else
                {
                    taskMap.put("taskType", TASK_TYPE_OTHER);
                }
            }
            
            if (isHeavy)
            {
                taskMap.put("taskDetail", taskDetail);
            }
            else
            {
                // 选择不序列化的信息
                BaseTaskDetail simpleDetail = (BaseTaskDetail) ((TaskDetail) taskDetail).clone();
                // The light form works on a clone whose Quartz data map and listeners are removed
                // and whose arguments that are not Serializable are set to null, leaving only null
                // or Serializable arguments.
                simpleDetail.putQuartzJobDataMap(null);
                simpleDetail.clearTaskListener();
                Object[] targetArgs = simpleDetail.getTargetArgs();
                if (targetArgs != null)
                {
                    for (int i = 0; i < targetArgs.length; i++)
                    {
                        if (targetArgs[i] != null && !targetArgs[i].getClass().isPrimitive()
                                && !(targetArgs[i] instanceof Serializable))
                        {
                            targetArgs[i] = null;
                        }
                    }
                }
                
                taskMap.put("taskDetail", simpleDetail);
            }
        }
        // -100 marks that no trigger in a normal, blocked, paused, error or other live state was
        // seen; it is never returned and becomes STATE_COMPLETE below.
        int taskState = -100;
        int completeCount = 0;
        
        //构造trigger数据
        List<Map<String, Object>> triggerList = new ArrayList<Map<String, Object>>();
        
        // 获取job关联的trigger
        Trigger[] triggers = sched.getTriggersOfJob(taskName, this.jobGroupName);
        for (Trigger trigger : triggers)
        {
            Map<String, Object> triggerMap = new HashMap<String, Object>();
            
            // 获取trigger信息
            int triggerState = sched.getTriggerState(trigger.getName(), trigger.getGroup());
            
            // 设置trigger 状态
            triggerMap.put("triggerState", triggerState);
            
            triggerMap.put("misfireInstruction", trigger.getMisfireInstruction());
            // trigger 具体信息 
            if (trigger instanceof SimpleTrigger)
            {
                // Type codes: 1 for a simple trigger, 2 for a cron trigger, 0 for any other
                // trigger class.
                triggerMap.put("triggerType", 1);
                SimpleTrigger simpleTrigger = (SimpleTrigger) trigger;
                // Quartz counts repeats after the first firing, so the reported value is the total
                // number of firings: a stored repeat count of 4 is shown as 5. Negative values
                // such as the repeat-forever marker pass through unchanged.
                int count = simpleTrigger.getRepeatCount();
                if (count >= 0)
                    count++;
                triggerMap.put("repeatCount", count);
                triggerMap.put("repeatInterval", simpleTrigger.getRepeatInterval());
                
            }
            else if (trigger instanceof CronTrigger)
            {
                triggerMap.put("triggerType", 2);
                CronTrigger cronTrigger = (CronTrigger) trigger;
                triggerMap.put("cronExpression", cronTrigger.getCronExpression());
            }
            else
            {
                triggerMap.put("triggerType", 0);
            }
            
            // Times are formatted as text, so readers of the map get strings rather than Date
            // objects.
            triggerMap.put("beginTime", DateUtils.formatDate(trigger.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
            triggerMap.put("endTime", DateUtils.formatDate(trigger.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
            
            triggerList.add(triggerMap);
            
            // NONE and COMPLETE only count toward completeCount; every other state overwrites
            // taskState, so the last such trigger in the array decides: [PAUSED, NORMAL] gives
            // STATE_NORMAL, [NORMAL, PAUSED] gives STATE_PAUSED.
            switch (triggerState)
            {
                // 如果trigger不存在或者已完成，设置completeCount
                case Trigger.STATE_NONE:
                case Trigger.STATE_COMPLETE:
                {
                    completeCount++;
                    break;
                }
                // 如果trigger状态正常或者blocked，设置taskState 为normal
                case Trigger.STATE_NORMAL:
                case Trigger.STATE_BLOCKED:
                {
                    taskState = STATE_NORMAL;
                    break;
                }
                // 如果trigger状态为暂停，设置taskState 为paused
                case Trigger.STATE_PAUSED:
                {
                    taskState = STATE_PAUSED;
                    break;
                }
                // 如果trigger状态为错误，设置taskState 为Error
                case Trigger.STATE_ERROR:
                {
                    taskState = STATE_ERROR;
                    break;
                }
                // 如果trigger其它状态，设置taskState 为triggerState
                default:
                {
                    // Unmapped Quartz states are reported with their raw trigger state value.
                    taskState = triggerState;
                    break;
                }
            }
            
        }
        // trigger list 设置到taskMap
        taskMap.put("triggerList", triggerList);
        
        //task 没有Trigger 直接认为是STATE_COMPLETE
        if (triggers.length == 0)
        {
            // A job with no triggers is reported as complete.
            taskMap.put("taskState", STATE_COMPLETE);
        }
        else if (taskState != -100)
        {
            // 若任务中所有触发器的状态均为STATE_COMPLETE，则该任务也认为是STATE_COMPLETE 
            if (completeCount == triggers.length)
            {
                taskMap.put("taskState", STATE_COMPLETE);
            }
            else
            {
                // At least one trigger was not finished, so its derived state is used: [COMPLETE,
                // PAUSED] gives STATE_PAUSED.
                taskMap.put("taskState", taskState);
            }
        }
        else
        {
            // 其它状态设置任务的状态为STATE_COMPLETE 
            taskMap.put("taskState", STATE_COMPLETE);
        }
        
        return taskMap;
        
    }
}
