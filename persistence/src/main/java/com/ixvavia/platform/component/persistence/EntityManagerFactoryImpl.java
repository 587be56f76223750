/*
 * Builds, once per persistence unit, what the unit's entity managers rely on, and hands it out.
 * The constructor resolves the default transaction manager factory, picks a data source factory,
 * builds the data source and, unless caching is disabled, a cache factory.
 * CacheFactory.newCacheFactory returns the instance already held for an equal config. Entity
 * managers receive this factory and read its data source, cache, unit properties and named queries
 * through the getters. After close() no entity manager can be created and a second close() throws.
 */
package com.ixvavia.platform.component.persistence;

import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.persistence.cache.CacheConfig;
import com.ixvavia.platform.component.persistence.cache.CacheFactory;
import com.ixvavia.platform.component.persistence.datasource.AtomikosNonXADataSourceFactory;
import com.ixvavia.platform.component.persistence.datasource.AtomikosXADataSourceFactory;
import com.ixvavia.platform.component.persistence.datasource.DataSourceFactory;
import com.ixvavia.platform.component.persistence.datasource.JndiDataSourceFactory;
import com.ixvavia.platform.component.persistence.datasource.XAPoolDataSourceFactory;
import com.ixvavia.platform.component.persistence.parser.PersistenceUnit;
import com.ixvavia.platform.component.persistence.parser.PersistenceXML;
import com.ixvavia.platform.component.persistence.query.NamedSQLTemplate;
import com.ixvavia.platform.component.persistence.query.QueryRepository;
import com.ixvavia.platform.component.transaction.DefaultTransactionManager;
import com.ixvavia.platform.component.transaction.EntityTransactionImpl;
import com.ixvavia.platform.component.transaction.TransactionManagerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.sql.DataSource;

/**
 * EntityManagerFactory of one persistence unit: its data source (from the data source factory that
 * fits the unit and the default TransactionManagerFactory), its query cache (when the unit sets
 * cache.type) and one transaction per thread over the factory's transaction manager.
 */
public class EntityManagerFactoryImpl implements EntityManagerFactory {

    private final EntityManagerFactoryBuilder builder;

    private final PersistenceUnit persistenceUnit;

    private final TransactionManagerFactory transactionManagerFactory;

    private final DataSourceFactory dataSourceFactory;

    private final DataSource dataSource;

    private final CacheFactory cacheFactory;

    /**
     * Each thread gets its own DefaultTransactionManager on its first get(), built over the
     * factory's transaction manager factory.
     */
    private final ThreadLocal<EntityTransactionImpl> entityTransaction = new ThreadLocal<EntityTransactionImpl>() {
        protected EntityTransactionImpl initialValue() {
            return new DefaultTransactionManager(transactionManagerFactory);
        }
    };

    /**
     * Null until getDatabaseProductName() first succeeds; read and written only under that
     * method's lock.
     */
    private String databaseProductName;

    /**
     * Starts true; only close() sets it false, and nothing sets it back.
     */
    private boolean open = true;

    public EntityManagerFactoryImpl(EntityManagerFactoryBuilder builder, PersistenceUnit persistenceUnit) {
        this.builder = builder;
        this.persistenceUnit = persistenceUnit;
        // Both the data source and every per-thread transaction need this extension, so a missing
        // one fails construction before any data source is built.
        this.transactionManagerFactory = ExtensionLoader.getExtensionLoader(TransactionManagerFactory.class)
                .getDefaultExtension();
        if (transactionManagerFactory == null) {
            throw new PersistenceException("Not found extension spi " + TransactionManagerFactory.class.getName());
        }
        // Order matters: selectDataSourceFactory reads transactionManagerFactory and
        // persistenceUnit, so both must be assigned first.
        this.dataSourceFactory = selectDataSourceFactory();
        this.dataSource = dataSourceFactory.createDataSource(persistenceUnit,
                transactionManagerFactory.getTransactionManager());
        // Any cache type other than the disabled constant, null included, builds a cache factory
        // from the unit name and all unit properties.
        if (PersistenceXML.CACHE_TYPE_DISABLED.equals(persistenceUnit.getCacheType())) {
            this.cacheFactory = null;
        } else {
            this.cacheFactory = CacheFactory.newCacheFactory(CacheConfig.newCacheConfig(getUnitName(),
                    persistenceUnit.getAllProperties()));
        }
    }

    /**
     * A unit naming a jta-data-source is looked up in JNDI. Otherwise Atomikos' transaction manager
     * gets an Atomikos pool (XA when the unit names an XA driver), any other manager an XAPool pool.
     */
    private DataSourceFactory selectDataSourceFactory() {
        if (persistenceUnit.getJtaDataSourceName() != null) {
            return new JndiDataSourceFactory();
        }
        AtomikosNonXADataSourceFactory atomikos = new AtomikosNonXADataSourceFactory();
        // A transaction manager whose vendor differs from the Atomikos factory's falls through to
        // XAPool, whatever driver the unit names.
        if (atomikos.getVendor().equals(transactionManagerFactory.getVendor())) {
            return persistenceUnit.isUsingXADataSourceDriver() ? new AtomikosXADataSourceFactory() : atomikos;
        }
        return new XAPoolDataSourceFactory();
    }

    public EntityManagerFactoryBuilder getEntityManagerFactoryBuilder() {
        return builder;
    }

    /**
     * The calling thread's transaction of this factory.
     */
    public EntityTransactionImpl getEntityTransaction() {
        // Different threads get different transactions; one thread gets the same one on every
        // call.
        return entityTransaction.get();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public CacheFactory getCacheFactory() {
        return cacheFactory;
    }

    public String getUnitName() {
        return persistenceUnit.getUnitName();
    }

    public String getUnitProperty(String key) {
        return persistenceUnit.getProperty(key);
    }

    public NamedSQLTemplate getNamedQuery(String name) {
        // The lookup does not involve this unit; the name goes to QueryRepository.getInstance().
        return QueryRepository.getInstance().getNamedSQLTemplate(name);
    }

    public void clearCache() {
        // Null when the unit disabled caching, so clearing is then a no-op.
        if (cacheFactory != null) {
            cacheFactory.clear();
        }
    }

    /**
     * Read once from the connection metadata, e.g. "H2", "MySQL", "PostgreSQL".
     */
    public synchronized String getDatabaseProductName() {
        // Synchronization makes concurrent first calls open only one connection. A failure leaves
        // the field null, so a later call tries again.
        if (databaseProductName == null) {
            Connection connection = null;
            try {
                connection = dataSource.getConnection();
                databaseProductName = connection.getMetaData().getDatabaseProductName();
            } catch (SQLException e) {
                throw new PersistenceException("Failed to read the database product name of unit " + getUnitName(), e);
            } finally {
                // A failure while closing is swallowed, so it neither hides a product name already
                // read nor replaces the exception thrown above.
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        // ignore
                    }
                }
            }
        }
        return databaseProductName;
    }

    public EntityManager createEntityManager() {
        checkOpen();
        return new EntityManagerImpl(this);
    }

    /**
     * The map is ignored; the result is the same as createEntityManager().
     */
    public EntityManager createEntityManager(Map map) {
        return createEntityManager();
    }

    /**
     * Hands the data source back to its factory, which closes the pool once no factory uses it.
     */
    public void close() {
        // A second close() throws IllegalStateException. open is cleared before shutdown, so if
        // shutdownDataSource throws, the factory still counts as closed.
        checkOpen();
        open = false;
        dataSourceFactory.shutdownDataSource(dataSource);
    }

    public boolean isOpen() {
        return open;
    }

    private void checkOpen() {
        if (!open) {
            throw new IllegalStateException("EntityManagerFactory has been closed.");
        }
    }
}
