package com.ixvavia.platform.component.persistence.support.dao;

import javax.persistence.EntityManager;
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

    @Override
    protected EntityManager getEntityManager() {
        // Every call builds a new EntityManagerFactory from the unit and returns a fresh
        // EntityManager from it.
        return Persistence.createEntityManagerFactory(persistenceUnit).createEntityManager();
    }

    public String getPersistenceUnit() {
        return persistenceUnit;
    }

    public void setPersistenceUnit(String persistenceUnit) {
        this.persistenceUnit = persistenceUnit;
    }
}
