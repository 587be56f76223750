package com.ixvavia.platform.component.persistence.mapping;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库实体信息仓库
 *
 */
public class EntityRepository {
	
	// 表名、字段的元数据信息; concurrent, since getEntityMetadata reads it outside the lock
	protected static Map<Class<?>, EntityMetadata> entityMetadatas = new ConcurrentHashMap<Class<?>, EntityMetadata>();
	
	private static final EntityRepository instance = new EntityRepository();
	
	private Logger logger = LoggerFactory.getLogger(EntityRepository.class);
	
	private EntityRepository(){
		//prevent from creating by other,singleton
	}
	
	public static EntityRepository getInstance(){
		return instance;
	}
	/**
	 * 解析entityClass
	 * 
	 * @param entityClasses
	 */
	public void parseEntities(Class<?> entityClasses[]){
		for(Class<?> entityClass:entityClasses){
			parseEntityClass(entityClass);
		}
	}

	/**
	 * 根据实体类返回其元数据信息，未解析时先进行解析
	 * 
	 * @param entityClass 实体类
	 * @return 实体的元数据信息
	 */
	public EntityMetadata getEntityMetadata(Class<?> entityClass){
		// Every accessor parses on first request. A class whose parsing throws is not cached and
		// fails again on the next call.
		parseEntityClass(entityClass);
		return entityMetadatas.get(entityClass);
	}

    /**
     * 获取Class对象对应的mapping Columns
     * 
     * @param entityClass
     * 
     * @return Class对象对应的mapping Column
     */
	public Collection<ColumnMetadata> getAllColumnMetadatas(Class<?> entityClass){
		return getEntityMetadata(entityClass).getColumnMetadatas();
	}

    /**
     * 获取Class对应的JoinColumn
     * @param resultClass
     * @return
     */
	public Collection<JoinColumnMetadata> getJoinColumnEntries(Class<?> resultClass){
		return getEntityMetadata(resultClass).getJoinColumnMetadatas();
	}
	
    /**
     * 获取Class的普通字段
     * @param resultClass
     * @return
     */
	public Collection<ColumnMetadata> getNormalColumnMetadatas(Class<?> resultClass){
		return getEntityMetadata(resultClass).getNormalColumnMetadatas();
	}
	
	/**
	 * 获取Columm
	 * @param resultClass
	 * @param columnName 数据库字段名称或对象属性名称
	 * @return
	 */
	public ColumnMetadata getColumnMetadata(Class<?> resultClass, String columnName){
		return getEntityMetadata(resultClass).getColumnMetadata(columnName);
	}
	
	/**
	 * 判断字段是否已定义
	 * @param entityClass
	 * @param columnName
	 * @return
	 */
    public boolean isColumnExisted(Class<?> entityClass, String columnName){
    	return getEntityMetadata(entityClass).isColumnExisted(columnName);
    }
	
	/**
	 * 获取主键字段
	 * 
	 * @param resultClass
	 * @return
	 */
	public ColumnMetadata getPKColumnMetadata(Class<?> resultClass){
		return getEntityMetadata(resultClass).getPKColumnMetadata();
	}

	/**
	 * 获取版本号字段
	 * 
	 * @param resultClass
	 * @return
	 */
	public ColumnMetadata getVersionColumnMetadata(Class<?> resultClass){
		return getEntityMetadata(resultClass).getVersionColumnMetadata();
	}

	/**
	 * 分析Class
	 * @param entityClass
	 */
	private synchronized void parseEntityClass(Class<?> entityClass){
		// Check and insert share the lock, so a class is parsed once until it is removed.
		if(!entityMetadatas.containsKey(entityClass)){
			entityMetadatas.put(entityClass,new EntityMetadata(entityClass));
		}
	}
	
	/**
	 * 不需要entity class，移除已解析的class对象
	 * @param entityClass
	 */
	public synchronized void removeEntityClass(Class...entityClass){
		// Unknown classes are ignored. A removed class is parsed again on its next lookup.
		for(Class clazz:entityClass){
			EntityMetadata entityMetadata = entityMetadatas.remove(clazz);
			if(entityMetadata != null){
				logger.debug("Remove entity class :"+clazz.getName());
			}
		}
	}
}
