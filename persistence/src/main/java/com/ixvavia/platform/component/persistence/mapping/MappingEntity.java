package com.ixvavia.platform.component.persistence.mapping;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row without an entity class: column values by column name, looked up in any case (PostgreSQL
 * reports lower-case names, other databases upper-case ones).
 */
public class MappingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> columnValues = new LinkedHashMap<String, Object>();

	public static MappingEntity newMappedEntity(Map<String, Object> resultMap) {
		MappingEntity entity = new MappingEntity();
		for (Map.Entry<String, Object> e : resultMap.entrySet()) {
			entity.setColumnValue(e.getKey(), e.getValue());
		}
		return entity;
	}

	public void setColumnValue(String columnName, Object value) {
		columnValues.put(columnName.toUpperCase(), value);
	}

	public Object getColumnValue(String columnName) {
		return columnValues.get(columnName.toUpperCase());
	}
}
