/*
 * Extends column metadata with what a relation field needs: the referenced entity type, the
 * referenced column, the SQL that loads related rows, and whether the field holds many values or
 * is one-to-one. EntityMetadata fills these in while parsing @JoinColumn fields, and isJoinColumn
 * lets EntityFactory skip such fields when it populates plain entities.
 */
package com.ixvavia.platform.component.persistence.mapping;

import com.ixvavia.platform.component.persistence.support.sqlgen.SQLGenerator;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Table复合字段
 * 
 */
public class JoinColumnMetadata extends ColumnMetadata {
	/**
	 * Query text that loads the related rows: either the annotation's columnDefinition or the
	 * SELECT built by EntityMetadata.
	 */
	private String columnDefinition;
	
	private String referencedColumnName;
	
	/**
	 * Has no setter; it is derived in setField from the field type.
	 */
	private boolean toMany = false;
	
	private boolean oneToOne = false;
	
	private Class targetEntity;
	
	public String getColumnDefinition(){
		return columnDefinition;
	}
	
	@Override
	public boolean isJoinColumn(){
		return true;
	}

	public void setColumnDefinition(String columnDefinition){
		this.columnDefinition = columnDefinition;
	}

	public String getReferencedColumnName(){
		return referencedColumnName;
	}

	public void setReferencedColumnName(String referencedColumnName){
		this.referencedColumnName = referencedColumnName;
	}
	
	public String getReferencedTableName(){
		return SQLGenerator.getTableName(getTargetEntity());
	}

	public Class<?> getTargetEntity() {
		return targetEntity;
	}

	public void setTargetEntity(Class targetEntity) {
		this.targetEntity = targetEntity;
	}

	public boolean isToMany() {
		return toMany;
	}

	
	public boolean isOneToOne() {
		return oneToOne;
	}

	public void setOneToOne(boolean oneToOne) {
		this.oneToOne = oneToOne;
	}

	@Override
	public void setField(Field field) {
		super.setField(field);
		
		// Array or Collection fields mark the relation as to-many; any other type leaves the flag
		// unchanged.
		if(getFieldType().isArray() || Collection.class.isAssignableFrom(getFieldType()))
			toMany = true;
	}
	
	@Override
	public void setFieldValue(Object entity, Object value){
		// Array fields are given a Collection, which is turned into an array of the field's type
		// here. A value that is not a Collection fails the cast.
		if(isToMany() && getFieldType().isArray())
			value = ((Collection)value).toArray((Object[]) Array.newInstance(getFieldType().getComponentType(), 0));
		
		super.setFieldValue(entity, value);
	}

	/**
	 * 获取被引用对象中referencedColumnName列的值
	 */
	public Object getReferenceValue(Object referencedObject){
		// Resolves referencedColumnName against the target entity's metadata, as a column or a
		// field name, and reads that field from the given object.
		return EntityRepository.getInstance().getEntityMetadata(getTargetEntity()).getColumnMetadata(referencedColumnName).getFieldValue(referencedObject);
	}
}
