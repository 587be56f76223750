/*
 * Base for an EntityManager that runs every query as an SQLQuery built from an SQL template,
 * either named ones held by the factory or ones generated per entity class for select, insert,
 * update and delete. Entity operations resolve proxies through EntityHelper, look up the primary
 * key or version column in EntityRepository, and bind values by the upper-cased column name or by
 * the table name. Registered QuerySynchronization listeners are called in registration order
 * before each execution and in reverse order after it. Transaction handling is left to subclasses,
 * and many methods call checkClosed, so they throw once close has run.
 */
package com.ixvavia.platform.component.persistence;

import com.ixvavia.platform.component.persistence.mapping.ColumnMetadata;
import com.ixvavia.platform.component.persistence.mapping.EntityFactory;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.mapping.MappingEntity;
import com.ixvavia.platform.component.persistence.query.GeneratedNamedSQLTemplate;
import com.ixvavia.platform.component.persistence.query.NamedQueryNotFoundException;
import com.ixvavia.platform.component.persistence.query.NamedSQLTemplate;
import com.ixvavia.platform.component.persistence.query.QueryExt;
import com.ixvavia.platform.component.persistence.query.QuerySynchronization;
import com.ixvavia.platform.component.persistence.query.SQLQuery;
import com.ixvavia.platform.component.persistence.query.SQLTemplate;
import com.ixvavia.platform.component.persistence.support.sqlgen.SQLGenerator;
import com.ixvavia.platform.component.persistence.utils.PrimaryKeyUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.OptimisticLockException;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扩展javax.persistence.EntityManager的接口
 */
public abstract class EntityManagerExt implements EntityManager,
        QuerySynchronization {

    /**
     * Used only to warn when createQuery is called and when setFlushMode is called.
     */
    private static Logger log = LoggerFactory
            .getLogger(EntityManagerExt.class);

    /**
     * Set once by the constructor; it supplies named queries, the data source, unit properties and
     * the cache that clear empties.
     */
    private EntityManagerFactoryImpl emFactory = null;

    /**
     * Kept in registration order, because the before and after callbacks walk it in opposite
     * directions; duplicates are kept, so a listener added twice is notified twice.
     */
    private List<QuerySynchronization> synchs = new ArrayList<QuerySynchronization>();

    /**
     * Once set by close, nothing resets it, so this manager cannot be reopened.
     */
    private boolean closed = false;

    protected EntityManagerExt(EntityManagerFactoryImpl emFactory) {
        this.emFactory = emFactory;
    }

    // 扩展实现的方法: 开始

    /**
     * 获取创建本EntityManager的EntityManagerFactory
     * 
     */
    public EntityManagerFactoryImpl getEntityManagerFactory() {
        return this.emFactory;
    }



    /**
     * 通过注册QuerySynchronization,可以对该EntityManagerExt进行扩展,
     * 并在beforeExecuteQuery,afterExecuteQuery,beforeExecuteUpdate,afterExecuteUpdate中进行各种操作, 如监控，SQL输出，记录数据库执行时间等
     * 
     * @param synch
     */
    public void registerQuerySynchronization(QuerySynchronization synch) {
        this.synchs.add(synch);
    }

    public DataSource getDataSource() {
        return this.getEntityManagerFactory().getDataSource();
    }

    /**
     * 获取本EntityManager所要使用的UnitName
     * 
     */
    public String getUnitName() {
        return this.getEntityManagerFactory().getUnitName();
    }

    public int getResultSetMaxRows() {
        // The unit property is read on every call; when it is absent the result is -1, and for
        // "500" it is 500. Text that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        String maxrows = this.getEntityManagerFactory().getUnitProperty(
                "datasource.jdbc.resultset.maxrows");
        return (maxrows != null) ? Integer.valueOf(maxrows) : -1;
    }

    public boolean isNativePaging() {
        String nativePaging = this.getEntityManagerFactory().getUnitProperty(
                "datasource.jdbc.resultset.nativepaging");
        // Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes"
        // turns native paging off, as an absent property does.
        return (nativePaging != null) ? Boolean.valueOf(nativePaging) : false;
    }

    @Override
    public void beforeExecuteQuery(SQLQuery query) {
        for (QuerySynchronization sync : this.synchs) {
            sync.beforeExecuteQuery(query);
        }
    }

    @Override
    public void beforeExecuteUpdate(SQLQuery query) {
        for (QuerySynchronization sync : this.synchs) {
            sync.beforeExecuteUpdate(query);
        }
    }

    // 逆序通知已注册的同步器
    @Override
    public void afterExecuteQuery(SQLQuery query, boolean success) {
        // Reverse order nests the callbacks: with A, B and C registered, the before calls run A,
        // B, C and the after calls run C, B, A, so the first listener wraps all the others.
        for (int i = this.synchs.size() - 1; i >= 0; i--) {
            this.synchs.get(i).afterExecuteQuery(query, success);
        }
    }

    @Override
    public void afterExecuteUpdate(SQLQuery query, boolean success) {
        for (int i = this.synchs.size() - 1; i >= 0; i--) {
            this.synchs.get(i).afterExecuteUpdate(query, success);
        }
    }

    // 扩展实现的方法: 结束

    /**
     * 获取Transaction
     * 
     * @return
     */
    @Override
    public abstract EntityTransaction getTransaction();

    public abstract void joinTransaction();

    public abstract void suspendTransaction();

    public abstract void resumeTransaction();

    /**
     * 获取一个Query
     * 
     * @return
     */
    public Query createNamedNativeQuery(String queryName) {
        checkClosed();
        // Delegates to createNamedQuery, so the name is looked up among the factory's named SQL
        // templates and a missing name throws NamedQueryNotFoundException.
        return this.createNamedQuery(queryName);
    }

    public QueryExt createTempNamedNativeQuery(String name, String sqlString,
            Class resultClass, String resultSetMapping, String cacheName) {
        checkClosed();
        // Builds a template that is not registered with the factory and lives only inside the
        // returned query; the fifth constructor argument is passed as null.
        NamedSQLTemplate namedSQLTemplate = new NamedSQLTemplate(name,
                sqlString, resultClass, resultSetMapping, null, cacheName);
        return new SQLQuery(this, namedSQLTemplate);
    }

    @Override
    public QueryExt createNamedQuery(String queryName) {
        checkClosed();
        NamedSQLTemplate sqlTemplate = this.getEntityManagerFactory()
                .getNamedQuery(queryName);
        if (sqlTemplate == null)
            throw new NamedQueryNotFoundException(queryName);
        return new SQLQuery(this, sqlTemplate);
    }

    @Override
    public Query createNativeQuery(String sqlString) {
        checkClosed();
        // MappingEntity is the default result class used when the caller names none.
        return createNativeQuery(sqlString, MappingEntity.class);
    }

    public Query createNativeQuery(String sqlString, Class resultClass) {
        checkClosed();
        SQLTemplate sqlTemplate = new SQLTemplate(sqlString, resultClass, "");
        return new SQLQuery(this, sqlTemplate);
    }

    public void close() {
        // checkClosed runs first, so closing an already closed manager throws
        // IllegalStateException.
        checkClosed();
        this.closed = true;
    }

    public void clear() {
        checkClosed();
        // Clears the cache held by the factory, not any state held in this object.
        getEntityManagerFactory().clearCache();
    }

    public boolean isOpen() {
        return !closed;
    }

    protected void checkClosed() {
        if (closed) {
            throw new IllegalStateException("EntityManager has been closed.");
        }
    }

    public boolean contains(Object entity) {
        checkClosed();
        // After the closed check this always throws, because no managed-entity set is tracked
        // here.
        throw new UnsupportedOperationException(
                "EntityManager.contains(Object entity).");
    }

    public Query createNativeQuery(String sqlString, String resultSetMapping) {
        checkClosed();
        // The temporary name is the fixed prefix plus the whole SQL text, so different SQL strings
        // give different names; void.class is passed as the result class and the mapping name
        // carries the result shape.
        String tempName = new StringBuilder("TEMP_NATIVE_QUERY_RESULTSET_MAPPING_")
                .append(sqlString).toString();
        return createTempNamedNativeQuery(tempName, sqlString, void.class,
                resultSetMapping, null);
    }

    public Query createQuery(String sqlString) {
        checkClosed();
        // The string is not parsed as JPQL; it is passed on unchanged as native SQL.
        log.warn(new StringBuilder(
                "You use EntityManager.createQuery(").append(sqlString).append("), will treat as NativeQuery.").toString());    

        String tempName = new StringBuilder("TEMP_QUERY_")
                .append(sqlString).toString();
        return createTempNamedNativeQuery(tempName, sqlString, void.class,
                null, null);
    }


    public void flush() {
        // Only the closed check runs; every persist, merge and remove executes its statement at
        // once, so nothing is left pending.
        checkClosed();
    }



    public Object getDelegate() {
        checkClosed();
        // This manager is its own delegate.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.persistence.EntityManager#find(java.lang.Class, java.lang.Object)
     */
    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey) {
        // Looks up a row by primary key: it builds the generated select template for the class,
        // finds the key column and binds the key under that column's name in upper case, so a
        // column "id" becomes parameter "ID", then returns the single result.
        checkClosed();
        /* 1: Get PrimaryKey query template */
        Query query = new SQLQuery(this,
                GeneratedNamedSQLTemplate
                        .createSelectNamedSQLTemplate(entityClass));

        ColumnMetadata columnMetadata = EntityRepository.getInstance()
                .getPKColumnMetadata(entityClass);
        String colName = columnMetadata.getName();
        return (T) query.setParameter(colName.toUpperCase(), primaryKey).getSingleResult();
    }

    public FlushModeType getFlushMode() {
        checkClosed();
        // Always AUTO, whatever setFlushMode was given.
        return FlushModeType.AUTO;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.persistence.EntityManager#getReference(java.lang.Class,
     * java.lang.Object)
     */
    public <T> T getReference(Class<T> entityClass, Object primaryKey) {
        checkClosed();
        // No lazy reference is made; the row is loaded at once through find.
        return find(entityClass, primaryKey);
    }

    public void lock(Object entity, LockModeType lockMode) {
        checkClosed();
        throw new UnsupportedOperationException(
                "EntityManager.lock(Object entity, LockModeType lockMode).");
    }

    public <T> T merge(T entity) {
        checkClosed();
        // The version check runs before the update is built. It may throw OptimisticLockException,
        // and on success it advances the entity's version field, so the update binds the new
        // version.
        checkVersion(entity);
        // The proxy is resolved to the mapped class so that template generation and table lookup
        // use the real entity type.
        Class entityClass = EntityHelper.getEntityClass(entity);

        // 1. 构建update语句
        Query query = new SQLQuery(
                this,
                GeneratedNamedSQLTemplate
                        .createUpdateNamedSQLTemplate(entityClass, false));

        // 2. 获取参数parameter生成的parameter name, 并执行参数绑定
        query.setParameter(SQLGenerator.getTableName(entityClass), entity)
                .executeUpdate();
        // Returns the same instance that was passed in, whose version field checkVersion may have
        // changed.
        return entity;
    }

    public void persist(Object entity) {
        // Unlike most operations here, persist does not call checkClosed; the primary key is
        // generated before the insert template is built and the entity is bound.
        PrimaryKeyUtils.generatePrimaryKey(entity);
        // As in merge, the whole entity is bound as one parameter named after its table.
        Class entityClass = EntityHelper.getEntityClass(entity);
        // 1. 构建insert语句
        Query query = new SQLQuery(
                this,
                GeneratedNamedSQLTemplate
                        .createInsertNamedSQLTemplate(entityClass));
        // 2. 获取参数parameter生成的parameter name, 并执行参数绑定
        query.setParameter(SQLGenerator.getTableName(entityClass), entity)
                .executeUpdate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.persistence.EntityManager#refresh(java.lang.Object)
     */
    @Override
    public void refresh(Object entity) {
        checkClosed();
        Object newEntity = reFetch(entity);
        // The fresh values are copied into the caller's object instead of replacing it, so
        // existing references to the entity see the reloaded state.
        EntityFactory.updateEntityObject(entity, newEntity);
    }

    /**
     * Loads the stored copy of an entity by reading its primary key value and running the
     * generated select, as find does; used by refresh and by checkVersion.
     */
    private Object reFetch(Object entity) {
        checkClosed();
        Class entityClass = EntityHelper.getEntityClass(entity);
        /* 1: Get PrimaryKey query template */
        Query query = new SQLQuery(this,
                GeneratedNamedSQLTemplate
                        .createSelectNamedSQLTemplate(entityClass));
        ColumnMetadata columnMetadata = EntityRepository.getInstance()
                .getPKColumnMetadata(entityClass);
        String colName = columnMetadata.getName();
        Object value = columnMetadata.getFieldValue(entity);     
        return query.setParameter(colName.toUpperCase(), value)
                .getSingleResult();
    }


    public void remove(Object entity) {
        checkClosed();
        Class entityClass = EntityHelper.getEntityClass(entity);
        Query query = new SQLQuery(this,
                GeneratedNamedSQLTemplate
                        .createDeleteNamedSQLTemplate(entityClass));
        ColumnMetadata columnMetadata = EntityRepository.getInstance()
                .getPKColumnMetadata(entityClass);
        String colName = columnMetadata.getName();
        Object value = columnMetadata.getFieldValue(entity);
        // Deletes by primary key only, bound under the upper-cased key column name as in find.
        query.setParameter(colName.toUpperCase(), value).executeUpdate();
    }

    public void setFlushMode(FlushModeType flushMode) {
        // The request is ignored, and getFlushMode keeps returning AUTO.
        log.warn("Can not change FlushMode.");
    }

    /**
     * Optimistic check: with no version column it does nothing. Otherwise it reloads the row and
     * compares the stored version with the entity's, throws OptimisticLockException when they
     * differ, and then advances the in-memory version. The reload is a separate select that runs
     * before the caller's update.
     */
    protected void checkVersion(Object entity) throws OptimisticLockException {
        Class entityClass = EntityHelper.getEntityClass(entity);
        ColumnMetadata versionColumnMetadata = EntityRepository.getInstance()
                .getVersionColumnMetadata(entityClass);
        if (versionColumnMetadata != null) {
            Object version = versionColumnMetadata.getFieldValue(entity);
            Object newEntity = reFetch(entity);
            Object newVersion = versionColumnMetadata.getFieldValue(newEntity);
            // The field type picks the rule: Timestamp versions must be equal and are then set to
            // the current time, while all other types are compared as numbers.
            if (versionColumnMetadata.getFieldType().equals(Timestamp.class)) {
                // On a match, the entity's own Timestamp object is changed in place through
                // setTime.
                if (!((Timestamp) version).equals((Timestamp) newVersion))
                    throw new OptimisticLockException(
                            new StringBuilder("Entity is: ").append(entity)
                                    .append(", the last version in db is ")
                                    .append(newVersion)
                                    .append(", current version is: ")
                                    .append(version).toString());
                ((Timestamp) version).setTime(System.currentTimeMillis());
            } else {
                // Both values are compared through toString and Long.parseLong, so Integer, Long
                // or digit strings all work. For example, entity 4 and database 4 pass and become
                // 5, while entity 4 and database 5 throw.
                if (Long.parseLong(version.toString()) != Long
                        .parseLong(newVersion.toString()))
                    throw new OptimisticLockException(
                            new StringBuilder("Entity is: ").append(entity)
                                    .append(", the last version in db is ")
                                    .append(newVersion)
                                    .append(", current version is: ")
                                    .append(version).toString());
                long v = Long.parseLong(version.toString());
                v += 1;
                // The new value is stored as a boxed Long, whatever the field's declared numeric
                // type.
                versionColumnMetadata.setFieldValue(entity, v);
            }
        }
    }


}
