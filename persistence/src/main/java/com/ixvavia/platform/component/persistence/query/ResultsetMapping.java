/*
 * Holds one named result set mapping, read either from a @SqlResultSetMapping annotation or from
 * an XML sql-result-set-mapping element. Entity results and column names keep their declaration
 * order, and column names are stored upper-cased. The getters hand out read-only views.
 */
package com.ixvavia.platform.component.persistence.query;

import com.ixvavia.platform.component.persistence.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.ColumnResult;
import javax.persistence.EntityResult;
import javax.persistence.SqlResultSetMapping;

import org.w3c.dom.Element;

/**
 * The resultset mapping
 */
public class ResultsetMapping {

	/**
	 * Key under which QueryRepository registers and looks up this mapping.
	 */
	private String name;

	/* an ordered list of EntityResultMapping */
	private List<EntityResultMapping> entityResults = new ArrayList<EntityResultMapping>(2);

	/* an ordered list of columnName */
	private List<String> columnResults = new ArrayList<String>(8);

	/**
	 * Constructor
	 * 
	 * @param sqlResultSetMapping
	 */
	public ResultsetMapping(SqlResultSetMapping sqlResultSetMapping) {
		this.name = sqlResultSetMapping.name();

		// Entity results keep declaration order; EntityResultMapping converts each one.
		for (EntityResult entityResultAnnotation : sqlResultSetMapping.entities()) {
			entityResults.add(new EntityResultMapping(entityResultAnnotation));
		}

		for (ColumnResult columnResultAnnotation : sqlResultSetMapping.columns()) {
			// Upper-cased, so a column declared as total is stored as TOTAL.
			columnResults.add(columnResultAnnotation.name().toUpperCase());
		}
	}

	/**
	 * Constructor
	 * 
	 * @param classLoader
	 * @param sqlResultsetMappingElement
	 */
	public ResultsetMapping(ClassLoader classLoader, Element sqlResultsetMappingElement) {
		// The XML path mirrors the annotation path and passes the class loader on to each
		// EntityResultMapping.
		this.name = XMLUtils.getAttributeValue(sqlResultsetMappingElement, "name");

		List<Element> entityResultElements = XMLUtils.getChildElementsByTagName(sqlResultsetMappingElement,
				"entity-result");
		for (Element entityResultElement : entityResultElements) {
			entityResults.add(new EntityResultMapping(classLoader, entityResultElement));
		}

		List<Element> columnResultElements = XMLUtils.getChildElementsByTagName(sqlResultsetMappingElement,
				"column-result");

		for (Element columnResultElement : columnResultElements) {
			String name = XMLUtils.getAttributeValue(columnResultElement, "name");
			// Upper-cased, as on the annotation path.
			columnResults.add(name.toUpperCase());
		}

	}

	/**
	 * getter method
	 * 
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * getter method
	 * 
	 * @return the entityResults
	 */
	public List<EntityResultMapping> getEntityResults() {
		// Read-only view over the internal list; only the constructors fill that list.
		return Collections.unmodifiableList(entityResults);
	}

	/**
	 * getter method
	 * 
	 * @return the columnResults
	 */
	public List<String> getColumnResults() {
		return Collections.unmodifiableList(columnResults);
	}
}
