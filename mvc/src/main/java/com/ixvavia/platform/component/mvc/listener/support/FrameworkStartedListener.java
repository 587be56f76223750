/*
 * On a framework-started event, opens an entity manager for the persistence unit named default and
 * creates system tables from a script chosen by database product name. Only if every table
 * statement succeeds does it load seed data inside a transaction. Both scripts come from classpath
 * properties files whose values hold semicolon-separated SQL. Stop events do nothing.
 */
package com.ixvavia.platform.component.mvc.listener.support;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.event.FrameworkEvent;
import com.ixvavia.platform.component.mvc.event.FrameworkStartedEvent;
import com.ixvavia.platform.component.mvc.event.FrameworkStoppedEvent;
import com.ixvavia.platform.component.mvc.listener.FrameworkListener;
import com.ixvavia.platform.component.persistence.EntityManagerExt;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

@Activate
public class FrameworkStartedListener implements FrameworkListener {

	private static Logger logger = LoggerFactory
			.getLogger(FrameworkStartedListener.class);

	@Override
	public void frameworkEvent(FrameworkEvent frameworkEvent) {
		if (frameworkEvent instanceof FrameworkStartedEvent) {
			executeInitializeDBScripts();

			logger.info("Loaded framework listener:" + this.getClass().getName());
			
		} else if (frameworkEvent instanceof FrameworkStoppedEvent) {
			
		}

	}

	private void executeInitializeDBScripts() {
		EntityManagerExt entityManager = this.getEntityManager();

		// 加载系统表的创建脚本
		String currentDatabaseName = entityManager.getEntityManagerFactory()
				.getDatabaseProductName();
		// System tables creation script is which content?
		boolean isInitSql = true;
		// The script is chosen by finding a properties key inside the lowercased product name,
		// e.g. a key mysql would match a product name MySQL.
		String tableSQL = findInitTableScript(currentDatabaseName);
		if (tableSQL != null && tableSQL.length() > 0) {
			try {
				// Scripts may use semicolons only as statement separators; blank pieces, such as
				// the one after a trailing semicolon, are skipped.
				for (String sql : tableSQL.split(";")) {
					if(StringUtils.isNotNullAndBlank(sql))
						entityManager.createNativeQuery(sql).executeUpdate();
				}
				logger.info("Framework system tables create success!");
			} catch (Throwable e) {
				// Any failure, not only an existing table, ends the remaining table statements and
				// skips seeding; the table statements run without an explicit transaction.
				isInitSql = false;
				logger.warn("Framework system tables already existed!");
			}

			if (isInitSql) {
				try {
					// All seed statements share this transaction, so a failure rolls back every
					// one of them.
					entityManager.getTransaction().begin();
					// System tables initialize data
					String initSQL = findInitDataScript();
					if (initSQL != null) {
						for (String sql : initSQL.split(";")) {
							if(StringUtils.isNotNullAndBlank(sql))
								entityManager.createNativeQuery(sql).executeUpdate();
						}
					}
					entityManager.getTransaction().commit();
					logger.info("Framework system tables content initialized success!");
				} catch (Throwable e) {
					e.printStackTrace();
					logger.warn("Framework system tables content initialize failure!");
					// Rollback is guarded because it can itself throw, for example when the
					// transaction is no longer active.
					try {
						entityManager.getTransaction().rollback();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}

		}
	}

	private EntityManagerExt getEntityManager() {
		// A new factory is built on each call; the cast requires the provider's entity manager to
		// be an EntityManagerExt.
		EntityManagerFactory emf = Persistence
				.createEntityManagerFactory("default");
		return (EntityManagerExt)emf.createEntityManager();
	}

	private String findInitDataScript() {
		Properties properties = new Properties();
		try {
			// A missing resource gives a null stream, and load then throws NullPointerException,
			// which passes this IOException catch.
			properties.load(this.getClass().getResourceAsStream(
					"/dbscripts/init_data.properties"));
			// Only the first key the iterator yields is used; Properties is hash-based, so with
			// several keys the chosen one is not fixed.
			for (Iterator<Object> it = properties.keySet().iterator(); it.hasNext();) {
				String key = (String)it.next();
				return properties.getProperty(key);
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private String findInitTableScript(String dbName) {
		Properties properties = new Properties();
		try {
			properties.load(this.getClass().getResourceAsStream(
					"/dbscripts/init_table.properties"));
			for (Iterator<Object> it = properties.keySet().iterator(); it.hasNext();) {
				String key = (String)it.next();
				// Keys must be lowercase to match, since only the product name is lowercased.
				if (dbName.toLowerCase().indexOf(key) != -1) {
					return properties.getProperty(key);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With no substring match, a key equal to the unchanged product name is tried; null skips
		// both table creation and seeding.
		return properties.getProperty(dbName);
	}

}
