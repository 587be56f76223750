/*
 * Holds how one table column maps to an entity field: the column name, the reflected Field, the
 * declaring class, flags for nullability, primary key, version and lob, sizes, and an optional
 * ConditionMeta. setField must run before getFieldType, getFieldName or the value accessors, since
 * each of them reads the stored Field. Values are read and written by reflection, and an
 * IllegalAccessException comes back as a PersistenceException that names the field.
 */
package com.ixvavia.platform.component.persistence.mapping;

import com.ixvavia.platform.component.persistence.annotation.ConditionMeta;

import java.lang.reflect.Field;

import javax.persistence.PersistenceException;

/**
 * Table字段: a mapped column, the entity field behind it and its @Column settings.
 */
public class ColumnMetadata {

	private String name;

	private Field field;

	private Class<?> defineClass;

	private boolean nullable = true;

	private int length;

	private int precision;

	private int scale;

	private boolean pk = false;

	private boolean version = false;

	private boolean lob = false;

	private ConditionMeta conditionMeta;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		// Making the field accessible once here lets the later reflective get and set calls reach
		// private fields; a null argument fails here with a NullPointerException.
		field.setAccessible(true);
		this.field = field;
	}

	public Class<?> getFieldType() {
		return field.getType();
	}

	public String getFieldName() {
		return field.getName();
	}

	public Class<?> getDefineClass() {
		return defineClass;
	}

	public void setDefineClass(Class<?> defineClass) {
		this.defineClass = defineClass;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isPK() {
		return pk;
	}

	public void setPK(boolean pk) {
		this.pk = pk;
	}

	public void setVersion(boolean version) {
		this.version = version;
	}

	public void setLob(boolean lob) {
		this.lob = lob;
	}

	public ConditionMeta getConditionMeta() {
		return conditionMeta;
	}

	public void setConditionMeta(ConditionMeta conditionMeta) {
		this.conditionMeta = conditionMeta;
	}

	/**
	 * Always false for this class, so a plain column never counts as a join column.
	 */
	public boolean isJoinColumn() {
		return false;
	}

	/**
	 * Reads the field itself, so a lazily loaded join column of a proxy is not loaded here.
	 */
	public Object getFieldValue(Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new PersistenceException("Get value of field " + field + " failed.", e);
		}
	}

	/**
	 * Numbers are converted to the field's numeric type (e.g. a Long version into an int field);
	 * null leaves a primitive field unchanged.
	 */
	public void setFieldValue(Object entity, Object value) {
		Class<?> type = field.getType();
		// Field.set would throw an IllegalArgumentException when unboxing null into a primitive,
		// so the field keeps its previous value instead.
		if (value == null && type.isPrimitive()) {
			return;
		}
		// Only numbers not already of the field's type are converted, e.g. an Integer 5 into a
		// long field is stored as 5L; for any other target type, such as BigDecimal, the value is
		// passed on unchanged.
		if (value instanceof Number && !type.isInstance(value)) {
			Number n = (Number) value;
			if (type == Long.class || type == long.class) {
				value = n.longValue();
			} else if (type == Integer.class || type == int.class) {
				value = n.intValue();
			} else if (type == Short.class || type == short.class) {
				value = n.shortValue();
			} else if (type == Byte.class || type == byte.class) {
				// Narrowing follows Java's casts, so a Long 300 written into a byte field is
				// stored as 44.
				value = n.byteValue();
			} else if (type == Double.class || type == double.class) {
				value = n.doubleValue();
			} else if (type == Float.class || type == float.class) {
				value = n.floatValue();
			}
		}
		try {
			// A value of an unrelated type, such as a String for an int field, makes Field.set
			// throw an IllegalArgumentException, which is not wrapped.
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new PersistenceException("Set value of field " + field + " failed.", e);
		}
	}
}
