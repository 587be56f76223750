/*
 * A JPA PersistenceProvider whose application-managed factories are built by the
 * EntityManagerFactoryBuilder singleton, which receives the unit name and properties as given.
 * Container-managed factory creation through PersistenceUnitInfo is not supported.
 */
package com.ixvavia.platform.component.persistence;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;

/**
 * 提供{@link EntityManagerFactory}的实现
 *
 *
 */
public class PersistenceProviderImpl implements PersistenceProvider {

    /**
     * 创建实体管理器
     *
     * @param persistenceUnitName 加载持久化单元名称
     * @param properties   参数
     * @return
     */
    @Override
    public EntityManagerFactory createEntityManagerFactory(String persistenceUnitName, Map properties) {
        // 通过EntityManagerFactoryBuilder来创建实例
        return EntityManagerFactoryBuilder.getInstance().createEntityManagerFactory(
                persistenceUnitName, properties);
    }

    /**
     * 创建容器使用的实体管理器（不支持）
     * @param info
     * @param properties
     * @return
     */
    @Override
    public EntityManagerFactory createContainerEntityManagerFactory(PersistenceUnitInfo info,
            Map properties) {
        // This method always throws, so a container that bootstraps through PersistenceUnitInfo
        // cannot get a factory from this provider.
        throw new UnsupportedOperationException(
                "PersistenceProvider.createContainerEntityManagerFactory(PersistenceUnitInfo info, Map map)");
    }
}
