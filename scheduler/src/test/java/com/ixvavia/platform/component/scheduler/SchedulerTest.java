/*
 * Tests the scheduler container and its task API on scheduler cs1, whose JDBC job store uses data
 * source sched. The container starts once before all tests, and cs1 is then cleared of tasks. Each
 * test adds tasks whose method target records calls in the static Target lists, waits on those
 * lists and deletes its tasks so the next test begins empty. Tests that stop the container or
 * scheduler start it again before returning.
 */
package com.ixvavia.platform.component.scheduler;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.scheduler.config.SchedulerConfigurator;
import com.ixvavia.platform.component.scheduler.config.TaskConfig;
import com.ixvavia.platform.component.scheduler.config.TriggerConfig;
import com.ixvavia.platform.component.scheduler.impl.QuartzTableHelper;
import com.ixvavia.platform.component.scheduler.impl.SchedulerFacade;
import com.ixvavia.platform.component.scheduler.impl.taskstore.DataSourceJobStoreCMT;
import com.ixvavia.platform.component.scheduler.task.TaskFactory;
import com.ixvavia.platform.component.scheduler.trigger.TriggerFactory;
import com.ixvavia.platform.component.scheduler.trigger.TriggerMode;
import com.ixvavia.platform.component.transaction.TransactionManagerFactory;

import java.sql.Connection;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.listeners.SchedulerListenerSupport;

public class SchedulerTest {

	/**
	 * Scheduler name every test uses; its Quartz tables carry it as prefix, as cs1_LOCKS shows.
	 */
	static final String S = "cs1";
	static final SchedulerManager M = new SchedulerManager();

	/** Target of the method tasks. */
	public static class Target {
		/**
		 * Shared with Quartz worker threads, so reads go through count, which locks the list while
		 * counting.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * running counts calls of slow in progress and maxRunning keeps the peak, which a stateful
		 * task must hold at 1.
		 */
		static final AtomicInteger running = new AtomicInteger(), maxRunning = new AtomicInteger();

		public void hello(String who, Integer n) {
			calls.add(who + ":" + n);
		}

		public void slow(String who) throws InterruptedException {
			maxRunning.set(Math.max(maxRunning.get(), running.incrementAndGet()));
			calls.add(who);
			// Each run lasts 1.5 s while the cron fires every second, so runs would overlap unless
			// the task is stateful.
			Thread.sleep(1500);
			running.decrementAndGet();
		}
	}

	static Container container() {
		return ExtensionLoader.getExtensionLoader(Container.class).getExtension("scheduler");
	}

	@BeforeClass
	public static void start() {
		// Quartz 1.6 may miss a shutdown signal and finish its idle wait (default 30 s) first
		SchedulerConfigurator.getInstance().getSchedulerMap().get(S).addExProperty("org.quartz.scheduler.idleWaitTime", "1000");
		container().startup();
		// Called with only the scheduler name after startup; manageTasks relies on cs1 holding no
		// other task when it counts all details.
		M.deleteTask(S);
	}

	@AfterClass
	public static void stop() {
		container().stop();
	}

	static int count(String call) {
		// Locking the synchronized list keeps frequency from iterating while a worker adds a call.
		synchronized (Target.calls) {
			return Collections.frequency(Target.calls, call);
		}
	}

	static void await(String call, int n) throws InterruptedException {
		// Polls every 100 ms for up to 15 s; the message reports the count reached when time ran
		// out.
		for (long end = System.currentTimeMillis() + 15000; count(call) < n && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertTrue(call + " ran " + count(call), count(call) >= n);
	}

	static boolean tableExists(String table) throws Exception {
		// The connection is closed in every case, including when the metadata lookup throws.
		Connection c = QuartzTableHelper.checkDatasource("sched");
		try {
			return c.getMetaData().getTables(null, null, table, null).next();
		} finally {
			c.close();
		}
	}

	@Test
	public void containerStartsAndStopsSchedulerOnJdbcStore() throws Exception {
		SchedulerFacade f = SchedulerCache.getSchedulerInstance(S);
		assertTrue(f.isStarted());
		assertEquals("sched", f.getDatasourceName());
		// The facade must run on DataSourceJobStoreCMT, whose tables carry the scheduler name as
		// prefix.
		assertEquals(DataSourceJobStoreCMT.class, f.getSchedulerInstance().getMetaData().getJobStoreClass());
		assertTrue(tableExists("cs1_LOCKS") && tableExists("cs1_JOB_DETAILS"));
		container().stop();
		assertFalse(f.isStarted());
		// a scheduler created in standby, as adding a task does, is shut down by stop too
		Scheduler standby = f.getSchedulerInstance();
		f.stop();
		assertTrue(standby.isShutdown());
		// Started again so later tests find cs1 running.
		container().startup();
		assertTrue(SchedulerCache.getSchedulerInstance(S).isStarted());
	}

	@Test
	public void simpleTriggerRunsMethodWithArguments() throws Exception {
		M.addTask(S, TaskFactory.getMethodTask("t2", Target.class.getName(), "hello", new Object[] { "t2", 7 }, false),
				TriggerFactory.createSecondIntervalTrigger(1, 3, SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW));
		await("t2:7", 3);
		// The trigger must fire exactly three times: 1.5 s after the third call no fourth has
		// come, and the task reads as complete.
		Thread.sleep(1500);
		assertEquals(3, count("t2:7"));
		assertEquals(SchedulerFacade.STATE_COMPLETE, M.taskDetail(S, "t2").get("taskState"));
		M.deleteTask(S, "t2");
	}

	@Test
	public void cronTaskFromConfigRunsAndStatefulTaskNeverOverlaps() throws Exception {
		TaskConfig task = new TaskConfig();
		task.setTaskName("t3");
		task.setClassName(Target.class.getName());
		task.setMethodName("slow");
		task.setParams(new Object[] { "t3" });
		// A cron of * * * * * ? fires every second, faster than slow's 1.5 s run, so only the
		// stateful flag keeps runs apart.
		task.setStateful(true);
		TriggerConfig trigger = new TriggerConfig();
		trigger.setTriggerMode(TriggerMode.CRICLE);
		trigger.setCronExpression("* * * * * ?");
		SchedulerConfigUtil.addTask(S, task, trigger);
		await("t3", 3);
		SchedulerConfigUtil.deleteTask(S, "t3");
		// One means no two runs of slow ever overlapped.
		assertEquals(1, Target.maxRunning.get());
		Map<String, Object> detail = M.taskDetail(S, "t3");
		// After deleteTask the detail lookup returns null rather than throwing.
		assertNull(detail);
	}

	@Test
	public void manageTasks() throws Exception {
		TaskConfig task = new TaskConfig();
		task.setTaskName("t4");
		task.setClassName(Target.class.getName());
		task.setMethodName("hello");
		task.setParams(new Object[] { "t4", 1 });
		TriggerConfig far = new TriggerConfig();
		far.setTriggerMode(TriggerMode.CRICLE);
		// A single firing in 2099 keeps the task scheduled without it ever running during the
		// test.
		far.setCronExpression("0 0 0 1 1 ? 2099");
		SchedulerConfigUtil.addTask(S, task, far);
		assertTrue(Arrays.asList(M.stateTaskNames(S, SchedulerFacade.STATE_NORMAL)).contains("t4"));
		SchedulerConfigUtil.pauseTask(S, "t4");
		assertEquals(SchedulerFacade.STATE_PAUSED, SchedulerConfigUtil.getTaskDetail(S, "t4").get("taskState"));
		assertTrue(Arrays.asList(M.stateTaskNames(S, SchedulerFacade.STATE_PAUSED)).contains("t4"));
		SchedulerConfigUtil.resumeTask(S, "t4");
		assertEquals(SchedulerFacade.STATE_NORMAL, SchedulerConfigUtil.getTaskDetail(S, "t4").get("taskState"));
		// Pausing with no task name must pause t4 too, and resuming clears its paused state.
		M.pauseTask(S);
		assertTrue(Arrays.asList(M.stateTaskNames(S, SchedulerFacade.STATE_PAUSED)).contains("t4"));
		M.resumeTask(S);
		assertFalse(Arrays.asList(M.stateTaskNames(S, SchedulerFacade.STATE_PAUSED)).contains("t4"));
		// update: the trigger set is replaced
		M.updateTask(S, "t4", TriggerFactory.createCommonTrigger("0 30 2 * * ?", SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW));
		Map<String, Object> d = SchedulerConfigUtil.getTaskDetail(S, "t4");
		List<?> triggers = (List<?>) d.get("triggerList");
		// Triggers are listed as maps keyed like cronExpression; one entry means the 2099 trigger
		// is gone.
		assertEquals(1, triggers.size());
		assertEquals("0 30 2 * * ?", ((Map<?, ?>) triggers.get(0)).get("cronExpression"));
		assertEquals(SchedulerFacade.TASK_TYPE_JAVA, d.get("taskType"));
		// One task in all, because startup cleanup and the other tests' deletions leave only t4.
		assertEquals(1, SchedulerConfigUtil.getAllTaskDetail(S).size());
		SchedulerConfigUtil.SchedulerInfo info = SchedulerConfigUtil.getSchedulerInfo().get(S);
		assertTrue(info.isStart() && info.isValidate());
		assertEquals("sched", info.getDatasourceName());
		TriggerConfig bad = new TriggerConfig();
		bad.setTriggerMode(TriggerMode.CRICLE);
		// A seconds field of 61 is out of range, so validation fails; the 2099 config passes.
		bad.setCronExpression("61 * * * * ?");
		assertFalse(SchedulerConfigUtil.validateTrigger(bad));
		assertTrue(SchedulerConfigUtil.validateTrigger(far));
		SchedulerConfigUtil.deleteTask(S, "t4");
		assertFalse(Arrays.asList(M.allTaskNames(S)).contains("t4"));
	}

	@Test
	public void badTriggerConfigAddsNothingAndKeepsTheTask() throws Exception {
		TaskConfig task = new TaskConfig();
		task.setTaskName("t7");
		task.setClassName(Target.class.getName());
		task.setMethodName("hello");
		task.setParams(new Object[] { "t7", 7 });
		TriggerConfig trigger = new TriggerConfig();
		trigger.setTriggerMode(TriggerMode.CRICLE);
		trigger.setCronExpression("0 0 0 1 1 ? 2099");
		SchedulerConfigUtil.addTask(S, task, trigger);
		// A non-numeric misfire instruction makes updateTask throw, and the existing t7 must
		// survive the failed update.
		trigger.setMisfireInstruction("now");
		try {
			SchedulerConfigUtil.updateTask(S, task, trigger);
			fail();
		} catch (NumberFormatException expected) {
		}
		assertNotNull(M.taskDetail(S, "t7"));
		SchedulerConfigUtil.deleteTask(S, "t7");
		trigger.setMisfireInstruction(null);
		// A begin time with slashes and no time of day fails addTask, and t7 must not be left
		// behind.
		trigger.setBeginTime("2099/01/01");
		try {
			SchedulerConfigUtil.addTask(S, task, trigger);
			fail();
		} catch (SchedulerRuntimeException expected) {
		}
		assertNull(M.taskDetail(S, "t7"));
	}

	@Test
	public void facadeTransactionFailuresAreReportedAndEndTheTransaction() throws Exception {
		final TransactionManager tm = ExtensionLoader.getExtensionLoader(TransactionManagerFactory.class)
				.getDefaultExtension().getTransactionManager();
		// a commit that fails (the transaction is marked rollback-only) fails the add
		SchedulerListenerSupport rollbackOnly = new SchedulerListenerSupport() {
			public void jobScheduled(Trigger trigger) {
				try {
					tm.setRollbackOnly();
				} catch (SystemException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		Scheduler sched = SchedulerCache.getSchedulerInstance(S).getSchedulerInstance();
		sched.addSchedulerListener(rollbackOnly);
		try {
			M.addTask(S, TaskFactory.getMethodTask("t8", Target.class.getName(), "hello", new Object[] { "t8", 8 }, false),
					TriggerFactory.createCommonTrigger("0 0 0 1 1 ? 2099", SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW));
			fail();
		} catch (SchedulerRuntimeException expected) {
		} finally {
			// Removed in finally so later tests are unaffected even if the add succeeds.
			sched.removeSchedulerListener(rollbackOnly);
		}
		assertNull(M.taskDetail(S, "t8"));
		// a scheduler that cannot be created (no such data source) leaves no transaction open
		SchedulerFacade f = new SchedulerFacade(null, "cs8");
		Map<String, String> conf = new HashMap<String, String>();
		conf.put("org.quartz.jobStore.class", DataSourceJobStoreCMT.class.getName());
		conf.put("org.quartz.jobStore.dataSource", "nosuch");
		// The map holds Quartz properties; this one points the CMT store at data source nosuch.
		f.configure(conf);
		try {
			f.addTask(TaskFactory.getMethodTask("t9", Target.class.getName(), "hello", new Object[] { "t9", 9 }, false));
			fail();
		} catch (SchedulerRuntimeException expected) {
		}
		// No transaction may remain on the thread after the failed add.
		assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
	}

	@Test
	public void taskSurvivesRestart() throws Exception {
		M.addTask(S, TaskFactory.getMethodTask("t5", Target.class.getName(), "hello", new Object[] { "t5", 5 }, false),
				TriggerFactory.createCommonTrigger("0 0 0 1 1 ? 2099", SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW));
		// Both calls return true on success, and the task must still be in the JDBC store with its
		// cron afterwards.
		assertTrue(SchedulerConfigUtil.stopScheduler(S));
		assertFalse(M.schedulerStarted(S));
		assertTrue(SchedulerConfigUtil.startScheduler(S));
		assertTrue(Arrays.asList(M.allTaskNames(S)).contains("t5"));
		assertEquals("0 0 0 1 1 ? 2099",
				((Map<?, ?>) ((List<?>) M.taskDetail(S, "t5").get("triggerList")).get(0)).get("cronExpression"));
		M.deleteTask(S, "t5");
	}

	@Test
	public void tableHelperCreatesAndDropsPrefixedTables() throws Throwable {
		// The tables are made on data source test yet found through sched, so both reach the same
		// database here.
		QuartzTableHelper.createQuartzTable("test", "CS6_");
		assertTrue(tableExists("CS6_LOCKS") && tableExists("CS6_CRON_TRIGGERS"));
		QuartzTableHelper.dropQuartzTable("test", "CS6_");
		assertFalse(tableExists("CS6_LOCKS") || tableExists("CS6_JOB_DETAILS"));
		// main without arguments must leave no CLOUD_ tables behind.
		QuartzTableHelper.main(new String[0]);
		assertFalse(tableExists("CLOUD_LOCKS"));
	}
}
