/*
 * Runs the Quartz JDBC job store's locked operations inside transactions begun through the
 * platform's TransactionManager, on connections taken from the platform's DataSourceProvider.
 * initialize registers a connection provider under the configured data source name and points the
 * non-managed data source at the same name, so both kinds of lookup reach that provider. Each
 * overridden operation follows one sequence: begin a transaction, fetch a connection, take a
 * Quartz lock, call the parent's overload that takes the connection, then commit. Any failure
 * rolls back, and the finally blocks release the locks actually held, in reverse order, before
 * closing the connection.
 */
package com.ixvavia.platform.component.scheduler.impl.taskstore;

import com.ixvavia.platform.component.common.extension.ExtensionLoadException;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.persistence.provider.DataSourceProvider;
import com.ixvavia.platform.component.scheduler.SchedulerRuntimeException;
import com.ixvavia.platform.component.scheduler.impl.QuartzTableHelper;
import com.ixvavia.platform.component.transaction.TransactionManagerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.quartz.JobDetail;
import org.quartz.JobPersistenceException;
import org.quartz.SchedulerConfigException;
import org.quartz.Trigger;
import org.quartz.core.SchedulingContext;
import org.quartz.impl.jdbcjobstore.JobStoreCMT;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.SchedulerSignaler;
import org.quartz.spi.TriggerFiredBundle;
import org.quartz.utils.ConnectionProvider;
import org.quartz.utils.DBConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceJobStoreCMT extends JobStoreCMT {

	private static Logger	log	= LoggerFactory.getLogger(DataSourceJobStoreCMT.class);

	/**
	 * Must run before super.initialize, because the provider registered here is what the parent's
	 * connection lookups use once it starts.
	 */
	@Override
	public void initialize(ClassLoadHelper loadHelper, SchedulerSignaler signaler) throws SchedulerRuntimeException {
		final String datasourceName = getDataSource();
		// Tells the parent store not to switch auto-commit off on its connections;
		// getNonManagedTXConnection below does not touch auto-commit either, so commits come only
		// through the TransactionManager calls.
		setDontSetAutoCommitFalse(true);
		setNonManagedTXDataSource(datasourceName);
		// Each getConnection call asks the DataSourceProvider for a new connection under this
		// name.
		DBConnectionManager.getInstance().addConnectionProvider(datasourceName, new ConnectionProvider() {
			public Connection getConnection() throws SQLException {
				Connection conn = DataSourceJobStoreCMT.getConnection(datasourceName);
				String databaseProductName = QuartzTableHelper.getProductName(conn);

				String databaseproduct = databaseProductName.toLowerCase();

				// The product name is lowercased and matched as a substring, so any product name
				// containing "informix" in any case gets a lock wait of up to 10 seconds on each
				// connection handed out.
				if (databaseproduct.indexOf("informix") != -1) {
					Statement statement = null;
					try {
						statement = conn.createStatement();
						statement.execute("SET LOCK MODE TO WAIT 10 ");
					} finally {
						// A failure while closing the statement is ignored, so the connection is
						// still returned.
						try {
							if (statement != null) {
								statement.close();
								statement = null;
							}
						} catch (Throwable e1) {}
					}
				}
				return conn;
			}

			// The provider holds no resources of its own, so shutdown has nothing to release.
			public void shutdown() {}
		});
		try {
			super.initialize(loadHelper, signaler);
		} catch (SchedulerConfigException e) {
			log.error("DataSourceJobStoreCMT initialize error!", e);
			throw new SchedulerRuntimeException("DataSourceJobStoreCMT initialize error!", e);
		}
	}

	/**
	 * A blank name fails at once; otherwise the default DataSourceProvider extension supplies the
	 * data source, and an ExtensionLoadException is thrown when no such extension is found.
	 */
	private static Connection getConnection(String datasourceName) throws SQLException {
		if (StringUtils.isNullOrBlank(datasourceName)) {
			throw new NullPointerException("DatasourceName is null");
		}
		ExtensionLoader<DataSourceProvider> loader = ExtensionLoader.getExtensionLoader(DataSourceProvider.class);
		DataSourceProvider dp = loader.getDefaultExtension();
		if (dp != null) {
			return dp.getDataSouce(datasourceName, null).getConnection();
		}
		throw new ExtensionLoadException("Not found extension spi " + DataSourceProvider.class.getName());
	}

	/**
	 * A missing factory throws, and a null manager is returned as null, in which case commit and
	 * rollback do nothing. Errors from begin are only printed, and the manager is returned anyway.
	 */
	private TransactionManager beginNewTransaction() {
		TransactionManagerFactory transactionManagerFactory = ExtensionLoader.getExtensionLoader(TransactionManagerFactory.class)
				.getDefaultExtension();
		if (null == transactionManagerFactory) {
			throw new ExtensionLoadException("Not found extension spi " + TransactionManagerFactory.class.getName());
		}
		TransactionManager tx = transactionManagerFactory.getTransactionManager();
		if (tx != null) {
			try {
				tx.begin();
			} catch (NotSupportedException e) {
				e.printStackTrace();
			} catch (SystemException e) {
				e.printStackTrace();
			}
		}
		return tx;
	}

	/**
	 * Every commit failure becomes a JobPersistenceException, which the callers' catch blocks
	 * answer with a rollback before rethrowing.
	 */
	private void commitTransaction(TransactionManager tx) throws JobPersistenceException {
		if (tx != null) {
			try {
				tx.commit();
			} catch (SecurityException e) {
				throw new JobPersistenceException("Couldn't commit transaction: " + e.getMessage(), e);
			} catch (IllegalStateException e) {
				throw new JobPersistenceException("Couldn't commit transaction: " + e.getMessage(), e);
			} catch (RollbackException e) {
				throw new JobPersistenceException("Couldn't commit transaction: " + e.getMessage(), e);
			} catch (HeuristicMixedException e) {
				throw new JobPersistenceException("Couldn't commit transaction: " + e.getMessage(), e);
			} catch (HeuristicRollbackException e) {
				throw new JobPersistenceException("Couldn't commit transaction: " + e.getMessage(), e);
			} catch (SystemException e) {
				throw new JobPersistenceException("Couldn't commit transaction: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Rollback errors are printed and never thrown, so the exception that caused the rollback is
	 * the one that reaches the caller.
	 */
	private void rollbackTransaction(TransactionManager tx) {
		if (tx != null) {
			try {
				tx.rollback();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (SystemException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws from the provider registered in initialize, under the non-managed data source name.
	 */
	protected Connection getNonManagedTXConnection() throws JobPersistenceException {
		try {

			Connection conn = DBConnectionManager.getInstance().getConnection(getNonManagedTXDataSource());
			if (conn == null) {
				throw new SQLException("Could not get connection from DataSource '" + getNonManagedTXDataSource() + "'");
			}

			try {
				// An SQLException while setting read-committed isolation is ignored and the
				// connection is still returned; any other exception closes the connection first.
				if (isTxIsolationLevelReadCommitted()) {
					conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				}
			} catch (SQLException e) {

			} catch (Exception e) {
				if (conn != null) {
					try {
						conn.close();
					} catch (Throwable ignore) {

					}
				}
				// This exception is thrown inside the outer try, so the catch (Exception) below
				// wraps it again with the critical-failure error code.
				throw new JobPersistenceException("Failure setting up connection.", e);
			}

			return conn;
		} catch (SQLException sqle) {
			throw new JobPersistenceException("Failed to obtain DB connection from data source " + "'" + getNonManagedTXDataSource() + "': " + sqle.toString(), sqle);
		} catch (Exception e) {
			throw new JobPersistenceException("Failed to obtain DB connection from data source " + "'" + getNonManagedTXDataSource() + "': " + e.toString(), e,
					JobPersistenceException.ERR_PERSISTENCE_CRITICAL_FAILURE);
		}
	}

	/**
	 * 重写父类方法，使开启本地TX加锁，简化业务处理。
	 */
	public Trigger acquireNextTrigger(org.quartz.core.SchedulingContext ctxt, long noLaterThan) throws JobPersistenceException {
		// The same sequence is used by every operation that follows: transaction, connection,
		// lock, parent call, commit, with rollback on any failure.
		TransactionManager tx = null;
		Connection conn = null;
		boolean transOwner = false;
		try {
			tx = beginNewTransaction();
			conn = getNonManagedTXConnection();
			// transOwner is set only after the lock is obtained, so if obtainLock throws, the
			// finally block does not release a lock this call never took.
			getLockHandler().obtainLock(conn, LOCK_TRIGGER_ACCESS);
			transOwner = true;
			Trigger trigger = acquireNextTrigger(conn, ctxt, noLaterThan);
			commitTransaction(tx);
			return trigger;
		} catch (JobPersistenceException e) {
			rollbackTransaction(tx);
			throw e;
		} catch (Exception e) {
			rollbackTransaction(tx);
			throw new JobPersistenceException("Error acquiring next firable trigger: " + e.getMessage(), e);
		} finally {
			// The nested finally closes the connection even if releasing the lock throws.
			try {
				releaseLock(conn, LOCK_TRIGGER_ACCESS, transOwner);
			} finally {
				closeConnection(conn);
			}
		}
	}

	/**
	 * 重写父类方法，使开启本地TX加锁，简化业务处理。
	 */
	protected void cleanVolatileTriggerAndJobs() throws JobPersistenceException {
		TransactionManager tx = null;
		Connection conn = null;
		boolean transOwner = false;
		try {
			tx = beginNewTransaction();
			conn = getNonManagedTXConnection();
			getLockHandler().obtainLock(conn, LOCK_TRIGGER_ACCESS);
			transOwner = true;
			cleanVolatileTriggerAndJobs(conn);
			commitTransaction(tx);
		} catch (JobPersistenceException e) {
			rollbackTransaction(tx);
			throw e;
		} catch (Exception e) {
			rollbackTransaction(tx);
			throw new JobPersistenceException("Error cleaning volatile data: " + e.getMessage(), e);
		} finally {
			try {
				releaseLock(conn, LOCK_TRIGGER_ACCESS, transOwner);
			} finally {
				closeConnection(conn);
			}
		}
	}

	/**
	 * 重写父类方法，使开启本地TX加锁，简化业务处理。
	 */
	protected boolean doCheckin() throws JobPersistenceException {

		// The state lock is taken first and the trigger lock only when failed instances must be
		// recovered; the finally releases them in reverse order.
		TransactionManager tx = null;
		Connection conn = null;
		boolean transOwner = false, transStateOwner = false;
		boolean recovered = false;
		try {
			tx = beginNewTransaction();
			conn = getNonManagedTXConnection();
			getLockHandler().obtainLock(conn, LOCK_STATE_ACCESS);
			transStateOwner = true;
			// On a later check-in, clusterCheckIn runs first and its result decides whether
			// findFailedInstances runs. On the first check-in, clusterCheckIn runs only once,
			// inside the branch. For example, a first check-in that finds 2 failed instances takes
			// the trigger lock, recovers them and returns true, while a later check-in that finds
			// none just commits and returns false.
			List failedRecords = (firstCheckIn) ? null : clusterCheckIn(conn);
			if (firstCheckIn || (failedRecords.size() > 0)) {
				failedRecords = (firstCheckIn) ? clusterCheckIn(conn) : findFailedInstances(conn);
				if (failedRecords.size() > 0) {
					getLockHandler().obtainLock(conn, LOCK_TRIGGER_ACCESS);
					transOwner = true;
					clusterRecover(conn, failedRecords);
					recovered = true;
				}
			}
			commitTransaction(tx);
		} catch (JobPersistenceException e) {
			rollbackTransaction(tx);
			throw e;
		} catch (Exception e) {
			rollbackTransaction(tx);
			throw new JobPersistenceException("TX failure: " + e.getMessage(), e);
		} finally {
			try {
				releaseLock(conn, LOCK_TRIGGER_ACCESS, transOwner);
			} finally {
				try {
					releaseLock(conn, LOCK_STATE_ACCESS, transStateOwner);
				} finally {
					closeConnection(conn);
				}
			}
		}
		// Reached only when no exception was thrown, so a failed first check-in is attempted again
		// as a first check-in.
		firstCheckIn = false;
		return recovered;
	}

	/**
	 * 重写父类方法，使开启本地TX加锁，简化业务处理。
	 */
	protected RecoverMisfiredJobsResult doRecoverMisfires() throws JobPersistenceException {
		TransactionManager tx = null;
		Connection conn = null;
		boolean transOwner = false;
		RecoverMisfiredJobsResult result = null;
		try {
			tx = beginNewTransaction();
			conn = getNonManagedTXConnection();
			getLockHandler().obtainLock(conn, LOCK_TRIGGER_ACCESS);
			transOwner = true;
			// Any non-persistence error from recovery is wrapped so that it takes the rollback
			// path as a JobPersistenceException.
			try {
				result = recoverMisfiredJobs(conn, false);
			} catch (Exception e) {
				throw new JobPersistenceException(e.getMessage(), e);
			}
			commitTransaction(tx);
		} catch (JobPersistenceException e) {
			rollbackTransaction(tx);
			throw e;
		} catch (Exception e) {
			rollbackTransaction(tx);
			throw new JobPersistenceException("TX failure: " + e.getMessage(), e);
		} finally {
			try {
				releaseLock(conn, LOCK_TRIGGER_ACCESS, transOwner);
			} finally {
				closeConnection(conn);
			}
		}
		// result is returned only after the lock is released and the connection closed.
		return result;
	}

	/**
	 * 重写父类方法，使开启本地TX加锁，简化业务处理。
	 */
	protected void recoverJobs() throws JobPersistenceException {

		// Job recovery runs under the trigger lock and in its own transaction.
		TransactionManager tx = null;
		Connection conn = null;
		boolean transOwner = false;
		try {
			tx = beginNewTransaction();
			conn = getNonManagedTXConnection();
			getLockHandler().obtainLock(conn, LOCK_TRIGGER_ACCESS);
			transOwner = true;
			recoverJobs(conn);
			commitTransaction(tx);
		} catch (JobPersistenceException e) {
			rollbackTransaction(tx);
			throw e;
		} catch (Exception e) {
			rollbackTransaction(tx);
			throw new JobPersistenceException("Error recovering jobs: " + e.getMessage(), e);
		} finally {
			try {
				releaseLock(conn, LOCK_TRIGGER_ACCESS, transOwner);
			} finally {
				closeConnection(conn);
			}
		}
	}

	/**
	 * 重写父类方法，使开启本地TX加锁，简化业务处理。
	 */
	public void releaseAcquiredTrigger(SchedulingContext ctxt, Trigger trigger) throws JobPersistenceException {

		TransactionManager tx = null;
		Connection conn = null;
		boolean transOwner = false;
		// Runs under the trigger lock and in its own transaction, committing once the parent has
		// released the trigger.
		try {
			tx = beginNewTransaction();
			conn = getNonManagedTXConnection();
			getLockHandler().obtainLock(conn, LOCK_TRIGGER_ACCESS);
			transOwner = true;
			releaseAcquiredTrigger(conn, ctxt, trigger);
			commitTransaction(tx);
		} catch (JobPersistenceException e) {
			rollbackTransaction(tx);
			throw e;
		} catch (Exception e) {
			rollbackTransaction(tx);
			throw new JobPersistenceException("Error releasing acquired trigger: " + e.getMessage(), e);
		} finally {
			try {
				releaseLock(conn, LOCK_TRIGGER_ACCESS, transOwner);
			} finally {
				closeConnection(conn);
			}
		}
	}

	/**
	 * 重写父类方法，使开启本地TX加锁，简化业务处理。
	 */
	public void triggeredJobComplete(SchedulingContext ctxt, Trigger trigger, JobDetail jobDetail, int triggerInstCode) throws JobPersistenceException {

		TransactionManager tx = null;
		Connection conn = null;
		boolean transOwner = false;
		// Records the job's completion under the trigger lock and commits it in a single
		// transaction.
		try {
			tx = beginNewTransaction();
			conn = getNonManagedTXConnection();
			getLockHandler().obtainLock(conn, LOCK_TRIGGER_ACCESS);
			transOwner = true;
			triggeredJobComplete(conn, ctxt, trigger, jobDetail, triggerInstCode);
			commitTransaction(tx);
		} catch (JobPersistenceException e) {
			rollbackTransaction(tx);
			throw e;
		} catch (Exception e) {
			rollbackTransaction(tx);
			throw new JobPersistenceException("TX failure: " + e.getMessage(), e);
		} finally {
			try {
				releaseLock(conn, LOCK_TRIGGER_ACCESS, transOwner);
			} finally {
				closeConnection(conn);
			}
		}
	}

	/**
	 * 重写父类方法，使开启本地TX加锁，简化业务处理。
	 *
	 */
	public TriggerFiredBundle triggerFired(SchedulingContext ctxt, Trigger trigger) throws JobPersistenceException {

		TransactionManager tx = null;
		Connection conn = null;
		boolean transOwner = false;
		try {
			tx = beginNewTransaction();
			conn = getNonManagedTXConnection();
			getLockHandler().obtainLock(conn, LOCK_TRIGGER_ACCESS);
			transOwner = true;
			// tfb and err are kept outside the inner try so that the commit can run before either
			// is passed back.
			TriggerFiredBundle tfb = null;
			JobPersistenceException err = null;
			try {
				tfb = triggerFired(conn, ctxt, trigger);
			} catch (JobPersistenceException jpe) {
				// Other errors roll back; a missing job still commits the work done, then reaches
				// the caller.
				if (jpe.getErrorCode() != JobPersistenceException.ERR_PERSISTENCE_JOB_DOES_NOT_EXIST) {
					throw jpe;
				}
				err = jpe;
			}
			commitTransaction(tx);
			if (err != null) {
				throw err;
			}
			return tfb;
		} catch (JobPersistenceException e) {
			rollbackTransaction(tx);
			throw e;
		} catch (Exception e) {
			rollbackTransaction(tx);
			throw new JobPersistenceException("TX failure: " + e.getMessage(), e);
		} finally {
			try {
				releaseLock(conn, LOCK_TRIGGER_ACCESS, transOwner);
			} finally {
				closeConnection(conn);
			}
		}
	}

}
