/*
 * Reads the JPA-style annotations of one entity class once, in the constructor, and keeps the
 * result as ColumnMetadata entries keyed two ways: by upper-cased column name and by upper-cased
 * Java field name. @Column fields are processed first, recording the primary key, the single
 * @Version column, @Lob usage and a ConditionMeta for each column. @JoinColumn fields follow, and
 * their generated lookup SQL reads the primary key found in the first pass. Lookups then accept a
 * column name or a field name in any letter case, trying the column map first. Primitives,
 * wrappers, String and MappingEntity types produce empty metadata with no table name.
 */
package com.ixvavia.platform.component.persistence.mapping;

import com.ixvavia.platform.component.common.utils.AnnotationUtils;
import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.persistence.annotation.Condition;
import com.ixvavia.platform.component.persistence.annotation.ConditionMeta;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.PersistenceException;
import javax.persistence.Table;
import javax.persistence.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库实体元数据信息
 */
public class EntityMetadata {
	private static Logger log = LoggerFactory.getLogger(EntityMetadata.class);
	
	private Class<?> entityClass;				//一个数据库表对应的java实体类
	private String tableName;					//表名，如果设置了table注解，取table的名字，否则用实体类名作为表名
	
	private Map<String,ColumnMetadata> columnMetadatas = new HashMap<String,ColumnMetadata>(); //key为表字段名称
	private Map<String,ColumnMetadata> field2ColumnMetadatas = new HashMap<String,ColumnMetadata>(); //key为对象字段名称
	
	private ColumnMetadata pkColumnMetadata = null;
	private ColumnMetadata versionColumnMetadata = null;
	
	private boolean containLobColumn = false;
	
	/**
	 * 构造函数
	 * @param entityClass
	 */
	public EntityMetadata(Class entityClass){
		// Parsing runs eagerly here, so invalid annotations surface as exceptions from the
		// constructor itself.
		this.entityClass = entityClass;
		parse();
	}
	
	/**
	 * 分析Entity类型Class
	 */
	private void parse(){
		//不处理基本类型
		if(ClassUtils.isPrimitiveClass(entityClass))
			return;
		
		//不处理MappingEntity类型
		if(MappingEntity.class.isAssignableFrom(entityClass))
			return;
		
		if(String.class.equals(entityClass) || ClassUtils.isPrimitiveClass(entityClass) || ClassUtils.isPrimitiveWrapperClass(entityClass))
			return;
		
		// Assigned only after the early returns, so those non-entity types keep a null table name;
		// an @Table name that is blank after trimming falls back to the simple class name, while a
		// non-blank one is kept untrimmed.
		tableName = entityClass.getSimpleName();
    	if(entityClass.isAnnotationPresent(Table.class)){
    		Table table =  entityClass.getAnnotation(Table.class);
    		if(table.name().trim().length()>0){
    			tableName = table.name();
    		}
    	}
		
		if(entityClass.isInterface()) {
			throw new PersistenceException("Not supported result class: "+entityClass.getName() +", only support primitive class, MappedEntity, and @Entity Class.");
		}

		// 处理@Column注解字段
		Field[] columnFields = AnnotationUtils.getAnnotatedFields(entityClass,Column.class);
		// @Id, @Version, @Lob and @Condition are honoured only on fields that also carry @Column,
		// since only these fields are scanned in this loop.
		for(Field columnField:columnFields){
			columnField.setAccessible(true);
			Column column = columnField.getAnnotation(Column.class);
			ColumnMetadata columnMetadata = new ColumnMetadata();
			String columnName = column.name();
			if(columnName.equals("")){
				// An empty @Column name defaults to the upper-cased field name; for example, field
				// userName maps to column USERNAME.
				columnName = columnField.getName().toUpperCase();
			}
			columnMetadata.setNullable(column.nullable());
			columnMetadata.setLength(column.length());
			columnMetadata.setPrecision(column.precision());
			columnMetadata.setScale(column.scale());
			columnMetadata.setName(columnName);
			columnMetadata.setField(columnField);
			columnMetadata.setDefineClass(entityClass);
			
			// 判断是否为ID字段
			if(columnField.isAnnotationPresent(Id.class)){
				columnMetadata.setPK(true);
				if(pkColumnMetadata == null){
					this.pkColumnMetadata = columnMetadata;
				}else{
					log.warn("Only support one column as PK, use " + pkColumnMetadata.getName() + ", the second one is: " + columnMetadata.getName());
				}
			}

			// 判断是否为乐观锁字段
			if(columnField.isAnnotationPresent(Version.class)){
				columnMetadata.setVersion(true);
				if(this.versionColumnMetadata != null){
					throw new AnnotationParserException("Only one column can annoated as Version column, the first one is: " + versionColumnMetadata.getName() +", the second one is: " + columnMetadata.getName());
				}
				// Accepted types are short, int and long in primitive or wrapper form, or
				// java.sql.Timestamp; anything else, such as a Date field, fails parsing.
				if (!(columnMetadata.getFieldType().equals(Short.class)
						|| columnMetadata.getFieldType().equals(short.class) 
						|| columnMetadata.getFieldType().equals(Integer.class)
						|| columnMetadata.getFieldType().equals(int.class) 
						|| columnMetadata.getFieldType().equals(Long.class)
						|| columnMetadata.getFieldType().equals(long.class) 
						|| columnMetadata.getFieldType().equals(Timestamp.class) 
						)) {
					throw new AnnotationParserException("@Version column " + columnMetadata.getFieldName()+ "'s type shoule be one of short, integer, long, timestamp.");
				}
				this.versionColumnMetadata = columnMetadata;
			}

			// 判断是否为大对象字段
			if(columnField.isAnnotationPresent(Lob.class)){
				columnMetadata.setLob(true);
				this.containLobColumn = true;
			}	
			
			// Every column gets a ConditionMeta; without @Condition it compares with EQUAL and an
			// empty alias.
			ConditionMeta conditionMeta = new ConditionMeta();
			conditionMeta.setName(columnName);
			
			if(columnField.isAnnotationPresent(Condition.class)) {
				Condition condition =  columnField.getAnnotation(Condition.class);
				conditionMeta.setOperator(condition.operator());
				conditionMeta.setAlias(condition.alias());
			}else{
				conditionMeta.setOperator(com.ixvavia.platform.component.persistence.support.sqlgen.Condition.OPERATOR.EQUAL);
				conditionMeta.setAlias("");
			}
			columnMetadata.setConditionMeta(conditionMeta);
			
			// Both keys are upper-cased, which makes later lookups case-insensitive; a second
			// field with the same column name replaces the first entry.
			columnMetadatas.put(columnName.toUpperCase(), columnMetadata);
			field2ColumnMetadatas.put(columnField.getName().toUpperCase(), columnMetadata);
		}

		// JoinColumn字段定义
		Field[] joinColumnFields = AnnotationUtils.getAnnotatedFields(entityClass,JoinColumn.class);
		// Join columns run after the @Column loop, so they can read pkColumnMetadata. They share
		// the same two maps, so a join column whose name matches an @Column entry replaces it.
		for(Field joinColumnField:joinColumnFields){
			JoinColumn joinColumn = joinColumnField.getAnnotation(JoinColumn.class);

			JoinColumnMetadata joinColumnMetadata  = new JoinColumnMetadata();
			
			// Unlike @Column, a blank name has no field-name default and aborts parsing.
			if(joinColumn.name() == null || joinColumn.name().trim().equals(""))
			{
				throw new PersistenceException("Must specify name for JoinColumn: "+joinColumn);
			}
			joinColumnMetadata.setName(joinColumn.name());
			joinColumnMetadata.setField(joinColumnField);
			joinColumnMetadata.setDefineClass(entityClass);
			joinColumnMetadata.setOneToOne(joinColumnField.isAnnotationPresent(OneToOne.class));
			
			// 处理ToMany、ManyToMany模式
			joinColumnMetadata.setTargetEntity(joinColumnMetadata.getFieldType());
			// The target type is the element type for arrays and the first generic argument for
			// collections (List<Order> gives Order); a raw collection falls back to MappingEntity,
			// and any other field keeps its own type.
			if(joinColumnField.getType().isArray()) // 数组类型
				joinColumnMetadata.setTargetEntity(joinColumnField.getType().getComponentType());
			else if(Collection.class.isAssignableFrom(joinColumnField.getType())){// 集合类型
				if(joinColumnField.getGenericType() instanceof ParameterizedType) {
					joinColumnMetadata.setTargetEntity((Class)((ParameterizedType)joinColumnField.getGenericType()).getActualTypeArguments()[0]);
				}else{// 没有设置集合泛型类型，使用MappingEntity
					joinColumnMetadata.setTargetEntity(MappingEntity.class);
				}
			}
			
			// referencedColumnName获取
			String referencedColumnName = joinColumn.referencedColumnName();
			// Without referencedColumnName, the target's first @Id field's @Column name is used, or
			// its upper-cased field name when the @Column has no name. It stays blank if that field
			// has no @Column.
			if(StringUtils.isNullOrBlank(referencedColumnName)){
				Field[] idFields = AnnotationUtils.getAnnotatedFields(joinColumnMetadata.getTargetEntity(), Id.class);
				if(idFields != null && idFields.length > 0){
					Field idField = idFields[0];
					if(idField.isAnnotationPresent(Column.class)){
						referencedColumnName = idField.getAnnotation(Column.class).name();
						if(referencedColumnName.equals("")){
							referencedColumnName = idField.getName().toUpperCase();
						}
					}
				}
			}
			joinColumnMetadata.setReferencedColumnName(referencedColumnName);
			
			String columnDefinition = joinColumn.columnDefinition();
			// An explicit columnDefinition is used as written; otherwise a lookup query is built.
			// For example, a many-to-one field with join name ORDER_ID whose target table is
			// ORDERS, keyed by ID, gives SELECT * FROM ORDERS WHERE ID=$ORDER_ID. A one-to-one or
			// to-many field puts this entity's primary key column name after the $ instead.
			if(StringUtils.isNullOrBlank(columnDefinition)) {
				StringBuilder referenceSQL = new StringBuilder("SELECT * FROM ");
				referenceSQL.append(joinColumnMetadata.getReferencedTableName()); 
				referenceSQL.append(" WHERE ").append(referencedColumnName).append("=").append("$");
				if(joinColumnField.isAnnotationPresent(OneToOne.class) || joinColumnMetadata.isToMany())
					referenceSQL.append(getPKColumnMetadata().getName());
				else 
					referenceSQL.append(joinColumn.name());
				
				columnDefinition = referenceSQL.toString();
			}
			joinColumnMetadata.setColumnDefinition(columnDefinition);

			// Stored under the upper-cased name, while the metadata itself keeps the name as
			// written.
			columnMetadatas.put(joinColumnMetadata.getName().toUpperCase(), joinColumnMetadata);
			field2ColumnMetadatas.put(joinColumnField.getName().toUpperCase(), joinColumnMetadata);
		}
	}
	
	/**
	 * 获取Entity所有列字段
	 * @return
	 */
	public Collection<ColumnMetadata> getColumnMetadatas(){
		// Returns the map's live values view, holding plain and join columns alike.
		return columnMetadatas.values();
	}
	
	/**
	 * 获取字段ColumnMetadata
	 * @param columnName
	 * 
	 * @return ColumnMetadata
	 */
	public ColumnMetadata getColumnMetadata(String columnName){
		// Column names win over field names. For a field userName with @Column(name="USER_NAME"),
		// both "user_name" and "userName" find it, the second through the field map; a name
		// matching neither gives null.
		return isColumnExisted(columnName)?columnMetadatas.get(columnName.toUpperCase()):field2ColumnMetadatas.get(columnName.toUpperCase());
	}
	
	/**
	 * 判断Class中是否存在Column名字的字段定义
	 * 
	 * @param columnName
	 * 
	 * @return boolean true if found the column
	 */
	public boolean isColumnExisted(String columnName){
		// Checks column names only; field names are tested by isFieldExisted.
		return columnMetadatas.containsKey(columnName.toUpperCase());
	}
	
	/**
	 * 判断Class中是否存在FIELD名字的字段定义
	 * @param fieldName
	 * @return
	 */
	public boolean isFieldExisted(String fieldName){
		return field2ColumnMetadatas.containsKey(fieldName.toUpperCase());
	}
	
	/**
	 * 获取普通字段列
	 * @return
	 */
	public Collection<ColumnMetadata> getNormalColumnMetadatas(){
		// Builds a new list on every call, keeping the entries that are not JoinColumnMetadata.
		List<ColumnMetadata> columnMetadatas = new ArrayList<ColumnMetadata>();
		Collection<ColumnMetadata> allColumnMetadatas = getColumnMetadatas();
		for(ColumnMetadata columnMetadata : allColumnMetadatas){
			if(!(columnMetadata instanceof JoinColumnMetadata)){
				columnMetadatas.add(columnMetadata);
			}
		}
		return columnMetadatas;
	}
	
	/**
	 * 获取复合字段列
	 * @return
	 */
	public Collection<JoinColumnMetadata> getJoinColumnMetadatas(){
		// Counterpart of getNormalColumnMetadatas: a fresh list holding only the join column
		// entries.
		List<JoinColumnMetadata> joinColumnMetadatas = new ArrayList<JoinColumnMetadata>();
		Collection<ColumnMetadata> allColumnMetadatas = getColumnMetadatas();
		for(ColumnMetadata columnMetadata : allColumnMetadatas){
			if(columnMetadata instanceof JoinColumnMetadata){
				joinColumnMetadatas.add((JoinColumnMetadata)columnMetadata);
			}
		}
		return joinColumnMetadatas;
	}
	
	public ColumnMetadata getPKColumnMetadata(){
		return pkColumnMetadata;
	}

	public ColumnMetadata getVersionColumnMetadata() {
		return versionColumnMetadata;
	}

	public String getTableName(){
		return this.tableName;
	}

	public boolean isContainLobColumn() {
		return containLobColumn;
	}
}
