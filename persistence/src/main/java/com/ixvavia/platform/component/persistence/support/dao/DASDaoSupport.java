package com.ixvavia.platform.component.persistence.support.dao;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * 连接服务数据存取DAO.
 * <p>
 * 连接服务的连接配置项在persistence.xml中设置
 */
public class DASDaoSupport extends DAOSupport {
    /**
     * Name of a persistence unit declared in persistence.xml; it must be set before
     * getEntityManager is first called.
     */
    private String persistenceUnit;

    private EntityManagerFactory entityManagerFactory;

    @Override
    protected synchronized EntityManager getEntityManager() {
        // The unit's EntityManagerFactory, with its pool, is built on the first call and kept;
        // every call returns a fresh EntityManager from it.
        if (entityManagerFactory == null) {
            entityManagerFactory = Persistence.createEntityManagerFactory(persistenceUnit);
        }
        return entityManagerFactory.createEntityManager();
    }

    public String getPersistenceUnit() {
        return persistenceUnit;
    }

    public synchronized void setPersistenceUnit(String persistenceUnit) {
        this.persistenceUnit = persistenceUnit;
        this.entityManagerFactory = null;
    }
}
