/*
 * Builds entity instances from result rows given as column-name to value maps, using the cached
 * mapping metadata held by EntityRepository. Each map entry goes either to a mapped column's field
 * or, failing that, to a Java field of the same name. Every value first passes through the
 * TypeConverter registered for the target field's type. Join columns are left untouched when new
 * entities are filled, while appendJoinColumnValue and updateEntityObject write values into
 * objects that already exist.
 */
package com.ixvavia.platform.component.persistence.mapping;

import com.ixvavia.platform.component.common.spi.typeconverter.TypeConverter;
import com.ixvavia.platform.component.common.spi.typeconverter.TypeConverterFactory;
import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.persistence.query.JoinColumnQueryProxy;
import com.ixvavia.platform.component.persistence.query.SQLQuery;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体生成工厂
 */
public class EntityFactory {
    private static final Logger log = LoggerFactory.getLogger(EntityFactory.class);
    
	/**
	 * Shared singleton; each lookup through it parses the class on first use, so the first row of
	 * a new entity class triggers annotation parsing.
	 */
	private static EntityRepository entityRepository = EntityRepository.getInstance();
    
    /**
     * 生成一个空的实体对象
     * 
     * @param resultClass
     */
    public static <T> T newEntityObject(Class<T> resultClass) {
		// A zero-capacity empty map means no field is assigned, so the result holds only what the
		// no-argument constructor sets.
		return newEntityObject(resultClass,new HashMap<String, Object>(0));
	}
    
    /**
     * 生成MappingEntity对象
     * @param resultMap
     * @return
     */
    public static MappingEntity newMappingEntity(Map<String, Object> resultMap){
    	return MappingEntity.newMappedEntity(resultMap);
    }
    
    /**
     * 生成代理的实体对象，JoinColumn字段由代理处理
     * 
     * @param query
     * @param resultClass
     * @param resultMap
     * @return
     */
    public static <T> T newProxyEntityObject(SQLQuery query, Class<T> resultClass, Map<String, Object> resultMap) {
    	// The proxy is created before any column value is set, then filled by the same column
    	// rules as a plain entity.
    	T proxyEntity = new JoinColumnQueryProxy(query, resultMap).createProxy(resultClass);
    	initEntityObject(proxyEntity, resultClass, resultMap);
    	return proxyEntity;
    }
	
	/**
	 * 生成一个实体对象
	 * 
	 * @param resultClass
	 * @param resultMap
	 * return resultClass new object
	 */
	public static <T> T newEntityObject(Class<T> resultClass, Map<String, Object> resultMap){
		T entity;
		try {
			// Needs an accessible no-argument constructor; any failure, such as an abstract class
			// or an interface, is wrapped in a PersistenceException that names the class.
			entity = resultClass.newInstance();
		} catch (Exception e) {
			throw new PersistenceException("new Entity for Class: "+resultClass.getName()+" failed.", e);
		}
		initEntityObject(entity, resultClass, resultMap);
		return entity;
	}
	
	/**
	 * 初始化实体对象
	 * @param entity
	 * @param resultClass
	 * @param resultMap
	 */
	private static void initEntityObject(Object entity, Class resultClass, Map<String, Object> resultMap){
		// Keys are first matched against mapped column names, case-insensitively through
		// EntityMetadata; a key that is not a column name falls back to a Java field of that name,
		// and a key matching neither is ignored. For example, a key USER_NAME mapped by @Column is
		// set through its ColumnMetadata, while a key tempScore for an unannotated field tempScore
		// is set through ClassUtils.
		Iterator<Entry<String, Object>> iterator = resultMap.entrySet().iterator();
		while(iterator.hasNext())
		{
			Entry<String, Object> e = iterator.next();
			String columnName = e.getKey();
			if (!entityRepository.isColumnExisted(resultClass, columnName)) {
				// 处理检索的字段不是在数据库中实际的字段时，无法从EntityRespository中获取已缓存的数据库字段，继续从Class中获取到该字段
				if(ClassUtils.getField(resultClass, columnName) != null){
					try {
						Object value = processTypeConvertIfNecessary(ClassUtils.getField(resultClass, columnName), e.getValue());
						ClassUtils.setFieldValue(entity,columnName,value);
					} catch (Exception ce) {
						// Only this fallback path wraps conversion and assignment errors; failures
						// on mapped columns propagate unchanged.
						throw new PersistenceException("Field "+resultClass.getName()+"."+columnName+" set value error!", ce);
					}
				}
			}else{
				ColumnMetadata columnMetadata = entityRepository.getColumnMetadata(resultClass, columnName);
				if (!columnMetadata.isJoinColumn())// JoinColumn will be set by generation proxy SQLQuery
				{
					Object value = processTypeConvertIfNecessary(columnMetadata.getField(), e.getValue());
					columnMetadata.setFieldValue(entity, value);
				}
			}
		}
	}
	
	
	/**
	 * 包含JoinColumn查询结果的实体对象生成，未实现，始终返回null
	 * 
	 * @param resultClass
	 * @param resultMap
	 * @param joinColumnResultMap
	 * @return null
	 */
	public static <T> T newEntityObject(Class<T> resultClass, Map<String, Object> resultMap, Map<String, Object> joinColumnResultMap)
	{
		return null;
	}
	
	
	/**
	 * 刷新已经存在的实体对象
	 * 
	 * @param oldEntity
	 * @param newEntity
	 */
	public static <T> T updateEntityObject(T oldEntity,T newEntity) {
		// A null newEntity leaves oldEntity untouched; otherwise every mapped column of
		// oldEntity's class, join columns included, is copied across, so null values in newEntity
		// overwrite existing ones.
		if (newEntity != null) {
			Collection<ColumnMetadata> columnMetas = EntityRepository.getInstance().getAllColumnMetadatas(oldEntity.getClass());
			for (ColumnMetadata columnMetadata : columnMetas) {
				Object newValue = columnMetadata.getFieldValue(newEntity);
				Object value = processTypeConvertIfNecessary(columnMetadata.getField(), newValue);
				columnMetadata.setFieldValue(oldEntity, value);
			}
			return oldEntity;
		}
		return oldEntity;
	}
	
	/**
	 * 支持[x-y]多对多关系使用，找到[x/y]字段赋值joinColumnResultMap中Map.Entry
	 * @param entity
	 * @param joinColumnResultMap
	 */
	public static void appendJoinColumnValue(Object entity, Map<String, Object> joinColumnResultMap) {
		// Maps receive the entries as they are, with no type conversion.
		if(entity instanceof Map) {
			((Map)entity).putAll(joinColumnResultMap);
		}else{
			// Exact class check: a subclass of MappingEntity takes the metadata branch below
			// instead.
			if(entity.getClass().equals(MappingEntity.class)) {// MappingEntity对象直接设置列值
				Iterator<Entry<String, Object>> iterator  = joinColumnResultMap.entrySet().iterator();
				while(iterator.hasNext()) {
					Entry<String, Object> e = iterator.next();
					((MappingEntity)entity).setColumnValue(e.getKey(), e.getValue());
				}
			}else{
				Iterator<Entry<String, Object>> iterator  = joinColumnResultMap.entrySet().iterator();
				while(iterator.hasNext()) {
					Entry<String, Object> e = iterator.next();
					String columnName = e.getKey();
					
					// Keys may be column or field names; a key unknown to the entity's metadata
					// yields null here and is skipped.
					ColumnMetadata columnMetadata = entityRepository.getColumnMetadata(entity.getClass(), columnName);
					if (columnMetadata != null) {
						Object value = processTypeConvertIfNecessary(columnMetadata.getField(), e.getValue());
						columnMetadata.setFieldValue(entity, value);
					}
				}
			}
		}
	}
	
	/**
	 * 按字段类型对应的TypeConverter转换字段值
	 * @param field
	 * @param value
	 * @return
	 */
	private static Object processTypeConvertIfNecessary(Field field, Object value){
		// The converter is chosen by the field's declared type; when no converter is registered,
		// the value is returned unchanged.
		TypeConverter typeConverter = TypeConverterFactory.getTypeConverter(field.getType());
		if(typeConverter != null){
			value = typeConverter.encoder(field.getType(), value);
		}
		return value;
	}
	
}
