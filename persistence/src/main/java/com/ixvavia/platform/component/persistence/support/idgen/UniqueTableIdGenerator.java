/*
 * Hands out numeric ids per name from blocks reserved in that name's CAP_UNIQUE_TABLE row. One
 * singleton loads dialect SQL from unique_table_sql.properties, opens a single EntityManager
 * shared by every name, and runs the CREATE_TABLE statement. nextId finds or creates the PKInfo
 * for a name and draws from its in-memory block; when the block runs out, PKInfo raises the row's
 * CODE by POOL_SIZE in a transaction and continues from the new block. setValue and removeSequence
 * change the row directly.
 */
package com.ixvavia.platform.component.persistence.support.idgen;

import com.ixvavia.platform.component.persistence.EntityManagerExt;
import com.ixvavia.platform.component.persistence.mapping.MappingEntity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一id表id生成器.
 * <p/>
 * 根据外部传入的名称数据库种自动创建统一id表并使用POOL_SIZE指定的批量分配机制生成id
 */
public class UniqueTableIdGenerator implements IdGenerator {
    private static UniqueTableIdGenerator INSTANCE = new UniqueTableIdGenerator();
    private long POOL_SIZE = 50;
    /**
     * One PKInfo per name; insertions and removals lock on this map.
     */
    private Map<String, PKInfo> keyMap = new HashMap<String, PKInfo>(60);
    private Properties properties = new Properties();
    private Logger logger = LoggerFactory.getLogger(UniqueTableIdGenerator.class);
    /**
     * The only EntityManager, used by every PKInfo for its transactions and by getDatabaseName for
     * the data source.
     */
    private EntityManager em;

    private UniqueTableIdGenerator() {
        try {
            properties.load(UniqueTableIdGenerator.class.getResourceAsStream("unique_table_sql.properties"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        em = getEntityManager();
        try {
            // A failure here is only logged as a warning, so the generator is still created when
            // this statement fails.
            em.createNativeQuery(getSQL("CREATE_TABLE")).executeUpdate();
        } catch (Throwable e) {
            logger.warn("Create unique table error! cause by:" + e.getMessage());
        }
    }

    public static UniqueTableIdGenerator getInstance() {
        return INSTANCE;
    }

    @Override
    public String nextId(String name) {
        // The unlocked lookup serves names already cached; the second lookup inside the lock makes
        // sure only one PKInfo is created per name.
        PKInfo pkInfo = keyMap.get(name);
        if (pkInfo == null) {
            synchronized (keyMap) {
                pkInfo = keyMap.get(name);
                if (pkInfo == null) {
                    pkInfo = new PKInfo(name, POOL_SIZE);
                    keyMap.put(name, pkInfo);
                }
            }
        }
        // Locking the PKInfo serializes draws and refills for one name; different names lock
        // separately.
        synchronized (pkInfo) {
            return String.valueOf(pkInfo.getNextId());
        }
    }

    public void setValue(String name, long value) {
        // This PKInfo is not stored in keyMap, so only the table row changes, and only upward when
        // a row exists; a cached PKInfo keeps its current block.
        PKInfo pkInfo = new PKInfo(name, POOL_SIZE);
        pkInfo.setInitValue(value);
    }

    public void removeSequence(String name) {
        PKInfo pkInfo = null;
        synchronized (keyMap) {
            pkInfo = keyMap.remove(name);
        }
        // With no cached entry, a throwaway PKInfo is built only to reach the row; errors in
        // remove are logged and not thrown.
        if (pkInfo == null) {
            pkInfo = new PKInfo(name, POOL_SIZE);
        }
        pkInfo.remove();
    }

    private EntityManager getEntityManager() {
        EntityManagerFactory emf;
        try {
            // Falls back to the "default" unit when building the "uniqueDS" factory throws.
            emf = Persistence.createEntityManagerFactory("uniqueDS");
        } catch (Throwable t) {
            emf = Persistence.createEntityManagerFactory("default");
        }
        return emf.createEntityManager();
    }

    class PKInfo {
        private long maxId;
        /**
         * maxId starts at 0 and currentId at 1, so the first draw on a new PKInfo always reserves
         * a block.
         */
        private long currentId = 1;
        private long poolSize;
        private String tabName;

        public long getNextId() {
            // currentId is the next id to give out and maxId the last id of the reserved block.
            if (currentId > maxId) {
                updateMaxId();
            }
            return currentId++;
        }

        public PKInfo(String name, long poolSize) {
            tabName = name;
            this.poolSize = poolSize;
        }

        private void updateMaxId() {
            EntityTransaction tx = em.getTransaction();
            try {
                tx.begin();
                boolean isResetCurrentId = false;
                long dbExistedCode = getDBExistedValue(tabName);
                long newValue = 0;
                // With pool 50 and no row: insert 50, hand out 1..50. At 51 the row reads 50, not
                // above maxId 50, so it becomes 100 and currentId runs on from 51. If another
                // process already moved it to 100, then 100 > 50, the row becomes 150 and
                // currentId jumps to 101.
                if (dbExistedCode > -1) {
                    if (dbExistedCode > maxId) {
                        isResetCurrentId = true;
                    }
                    newValue = dbExistedCode + poolSize;
                    update(tabName, newValue);
                } else {
                    newValue = poolSize;
                    insert(tabName, newValue);
                }
                tx.commit();
                // maxId is set only after the commit succeeds, so a failed reservation changes no
                // local state and hands out no id.
                this.maxId = newValue;
                if (isResetCurrentId) {
                    currentId = maxId - poolSize + 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure in rollback is only logged, so the original cause is the one rethrown.
                try {
                    tx.rollback();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                throw new PersistenceException("Reserve ids of " + tabName + " failed.", e);
            }
        }

        public void setInitValue(long initValue) {
            EntityTransaction tx = em.getTransaction();
            try {
                tx.begin();
                long dbExistedCode = getDBExistedValue(tabName);
                if (dbExistedCode > -1) {
                    // An existing row is only raised: a value at or below the stored CODE leaves
                    // it unchanged.
                    if (initValue > dbExistedCode) {
                        update(tabName, initValue);
                    }
                } else {
                    insert(tabName, initValue);
                }
                tx.commit();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    tx.rollback();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                throw new PersistenceException("Set value of " + tabName + " failed.", e);
            }
        }

        public void remove() {
            EntityTransaction tx = em.getTransaction();
            try {
                tx.begin();
                long dbExistedCode = getDBExistedValue(tabName);
                if (dbExistedCode > -1) {
                    delete(tabName);
                }
                tx.commit();
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    tx.rollback();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        private long getDBExistedValue(String seqName) {
            MappingEntity m = (MappingEntity) em.createNativeQuery(getSQL("SELECT_SQL"))
                    .setParameter("NAME", seqName).getSingleResult();
            // No result or a null CODE both count as -1, meaning no row, which makes callers
            // insert rather than update.
            if (m == null) {
                return -1;
            }
            Object code = m.getColumnValue("CODE");
            if (code != null) {
                return Long.parseLong(code.toString());
            } else {
                return -1;
            }
        }

        private void update(String seqName, long value) {
            em.createNativeQuery("update CAP_UNIQUE_TABLE set CODE = $CODE where NAME=$NAME").setParameter("CODE",
                    value).setParameter("NAME", seqName).executeUpdate();
        }

        private void insert(String seqName, long value) {
            em.createNativeQuery("insert into CAP_UNIQUE_TABLE(NAME,CODE) values($NAME,$CODE)").setParameter("NAME",
                    seqName).setParameter("CODE", value).executeUpdate();
        }

        private void delete(String seqName) {
            em.createNativeQuery("delete from CAP_UNIQUE_TABLE where NAME=$NAME").setParameter("NAME", seqName)
                    .executeUpdate();
        }
    }

    private String getSQL(String prefix) {
        String dbName = getDatabaseName();
        // For prefix SELECT_SQL on a database named MySQL the key is SELECT_SQL.mysql.
        String sqlKey = prefix + "." + dbName.toLowerCase();
        String sql = properties.getProperty(sqlKey);
        Iterator it = properties.keySet().iterator();
        while (it.hasNext()) {
            String defineKey = (String) it.next();
            // The loop overrides the exact lookup: the first defined key that is contained in
            // sqlKey wins, and Properties gives no fixed key order, so keys that are substrings of
            // one another can compete.
            if (sqlKey.indexOf(defineKey) != -1) {
                sql = properties.getProperty(defineKey);
                break;
            }
        }
        // With neither an exact nor a contained key, the prefix's .default entry is used.
        if (sql == null) {
            logger.warn("Unknow unique table sql key: " + sqlKey + ",using default sql.");
            sql = properties.getProperty(prefix + ".default");
        }
        return sql;
    }

    private String getDatabaseName() {
        Connection connection = null;
        try {
            // The cast requires the EntityManager to be an EntityManagerExt; the connection serves
            // only to read metadata and is closed in finally.
            connection = ((EntityManagerExt) em).getDataSource().getConnection();
            return connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            logger.warn("Get currrent database error,use database name \"default\"", e);
            // Lowercased by getSQL, this gives keys ending in .default.
            return "default";
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                connection = null;
            } catch (SQLException e) {
                connection = null;
            }
        }
    }

}
