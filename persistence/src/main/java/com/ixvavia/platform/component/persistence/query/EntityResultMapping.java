/*
 * Maps the columns of one entity in a SQL result set to that entity's field names. It is built
 * either from an EntityResult annotation or from an XML entity-result element, and both
 * constructors fill the same two structures in the same way. fieldResults keeps every field result
 * in declaration order, and fieldMapping indexes them by upper-cased column for getFieldName.
 */
package com.ixvavia.platform.component.persistence.query;

import com.ixvavia.platform.component.persistence.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityResult;
import javax.persistence.FieldResult;
import javax.persistence.PersistenceException;

import org.apache.commons.lang.ClassUtils;
import org.w3c.dom.Element;

class EntityResultMapping {
	private Class entityClass;
	private String discriminatorColumn;
	/**
	 * Holds one entry per declared field result, duplicates included, whereas fieldMapping keeps
	 * one field name per column.
	 */
	private List<FieldResultMapping> fieldResults = new ArrayList<FieldResultMapping>(
			8);
	private Map<String, String> fieldMapping = new HashMap<String, String>(8);

	EntityResultMapping(EntityResult entityResult) {
		this.entityClass = entityResult.entityClass();
		this.discriminatorColumn = entityResult.discriminatorColumn();
		for (FieldResult fieldResultAnnotation : entityResult.fields()) {
			FieldResultMapping fieldResult = new FieldResultMapping(
					fieldResultAnnotation.name(), fieldResultAnnotation
							.column());
			this.fieldResults.add(fieldResult);
			// Columns are keyed upper-cased so getFieldName matches case-insensitively. A repeated
			// column keeps the last field name.
			this.fieldMapping.put(fieldResult.getColumn().toUpperCase(),
					fieldResult.getName());
		}
	}

	/**
	 * The entity-class attribute is resolved through the given class loader rather than the
	 * caller's own.
	 */
	EntityResultMapping(ClassLoader classLoader, Element entityResultElement) {
		String entityClassName = XMLUtils.getAttributeValue(entityResultElement,
				"entity-class");
		try {
			this.entityClass = ClassUtils.getClass(classLoader,entityClassName);
		} catch (ClassNotFoundException e) {
			// A class that cannot be loaded stops the whole mapping from being built.
			throw new PersistenceException(new StringBuilder(
					"Can not load entity class: ").append(entityClassName)
					.append(" defined in sql-result-set-mapping.").toString(), e);
		}
		this.discriminatorColumn = XMLUtils.getAttributeValue(entityResultElement,
				"discriminator-column");
		List<Element> fieldResultElements = XMLUtils
				.getChildElementsByTagName(entityResultElement, "field-result");
		// Child field-result elements are read in document order, each adding a list entry and a
		// map entry.
		for (Element fieldResultElement : fieldResultElements) {
			FieldResultMapping fieldResult = new FieldResultMapping(XMLUtils
					.getAttributeValue(fieldResultElement, "name"),
					XMLUtils.getAttributeValue(fieldResultElement, "column"));
			this.fieldResults.add(fieldResult);
			this.fieldMapping.put(fieldResult.getColumn().toUpperCase(),
					fieldResult.getName());
		}
	}

	public Class getEntityClass() {
		return this.entityClass;
	}

	public String getDiscriminatorColumn() {
		return this.discriminatorColumn;
	}

	/**
	 * Read-only view; callers cannot add field results.
	 */
	public List<FieldResultMapping> getFieldResultMappings() {
		return Collections.unmodifiableList(this.fieldResults);
	}

	/**
	 * An unmapped column falls back to its own name, so "USER_ID" stays "USER_ID".
	 */
	public String getFieldName(String columnName) {
		// Both sides are upper-cased, so "user_id" finds the field declared for column "User_Id".
		// A null columnName throws a NullPointerException here.
		if (fieldMapping.containsKey(columnName.toUpperCase())) {
			return fieldMapping.get(columnName.toUpperCase());
		} else {
			return columnName;
		}
	}
}
