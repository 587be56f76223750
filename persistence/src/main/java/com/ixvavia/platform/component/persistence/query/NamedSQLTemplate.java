/*
 * Named, cacheable SQL template built from a @NamedNativeQuery annotation, an XML
 * named-native-query element, or plain values. Besides the base template, it keeps query hints, a
 * cache name and per-database SQL variants. getTemplateSQL returns the variant for the detected
 * database type or falls back to the base SQL.
 */
package com.ixvavia.platform.component.persistence.query;

import com.ixvavia.platform.component.persistence.utils.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.NamedNativeQuery;
import javax.persistence.QueryHint;

import org.w3c.dom.Element;

public class NamedSQLTemplate extends SQLTemplate {

	private Class<?> definedClass = null;

	/**
	 * Resolved in the main constructor and possibly replaced by the cache.name hint.
	 */
	protected String cacheName = "";

	protected String name = "";

	/**
	 * Every hint from the annotation, keyed by hint name; toString prints them.
	 */
	protected Map<String, String> hints = new HashMap<String, String>(4);

	/**
	 * Dialect SQL keyed by the upper-cased hint suffix, compared against upper-cased DbType
	 * labels.
	 */
	protected Map<String, String> dbTemplateSQLs = new HashMap<String, String>(3);

	public static final String QUERY_HINT_KEY_CACHE_NAME = "cache.name";

	public static final String QUERY_HINT_KEY_QUERY_DIALECT_PREFIX = "query.dialect.";

	/**
	 * Constructor
	 * 
	 * @param namedNativeQueryAnnotation
	 * @param defineClass
	 */
	public NamedSQLTemplate(NamedNativeQuery namedNativeQueryAnnotation, Class<?> defineClass) {
		// Every constructor funnels into the main one; hints are applied afterwards, so a
		// cache.name hint overrides the resolved cache name.
		this(namedNativeQueryAnnotation.name(), namedNativeQueryAnnotation.query(), namedNativeQueryAnnotation
				.resultClass(), namedNativeQueryAnnotation.resultSetMapping(), defineClass, DEFAULT_CACHE_NAME);
		for (QueryHint hint : namedNativeQueryAnnotation.hints()) {
			String name = hint.name();
			this.hints.put(name, hint.value());
			if (name.equals(QUERY_HINT_KEY_CACHE_NAME)) {
				this.cacheName = hint.value();
			} else if (name.startsWith(QUERY_HINT_KEY_QUERY_DIALECT_PREFIX)) {
				// For example, the hint query.dialect.oracle stores its value under ORACLE, which
				// getTemplateSQL selects for any product name containing oracle.
				this.dbTemplateSQLs.put(name.substring(QUERY_HINT_KEY_QUERY_DIALECT_PREFIX.length()).toUpperCase(), hint
						.value());
			}

		}
	}

	/**
	 * Constructor
	 * 
	 * @param namedNativeQueryElement
	 * @param resultClass
	 * @param defineClass
	 */
	public NamedSQLTemplate(Element namedNativeQueryElement, Class<?> resultClass, Class<?> defineClass) {
		this(XMLUtils.getAttributeValue(namedNativeQueryElement, "name"), XMLUtils.getChildElementValueByTagName(
				namedNativeQueryElement, "query"), resultClass, XMLUtils.getAttributeValue(namedNativeQueryElement,
				"result-set-mapping"), defineClass, DEFAULT_CACHE_NAME);
		XMLUtils.getChildElementsByTagName(namedNativeQueryElement, "hint");
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param sqlTemplate
	 * @param resultClass
	 * @param resultsetMapping
	 * @param defineClass
	 * @param cacheName
	 */
	public NamedSQLTemplate(String name, String sqlTemplate, Class resultClass, String resultsetMapping,
			Class<?> defineClass, String cacheName) {
		super(sqlTemplate, resultClass, resultsetMapping);

		// A blank cache name falls back to the defining class's name, or to DEFAULT_CACHE_NAME
		// when there is no defining class.
		if (cacheName == null || cacheName.trim().length() == 0) {
			if (defineClass != null) {
				this.cacheName = defineClass.getName();
			} else {
				this.cacheName = DEFAULT_CACHE_NAME;
			}
		} else {
			this.cacheName = cacheName;
		}

		// A blank or null name throws, so no instance exists without a name.
		if (name == null || name.trim().equals(""))
			throw new IllegalArgumentException("name is null");

		this.name = name;
		this.definedClass = defineClass;
	}

	public Class<?> getDefinedClass() {
		return this.definedClass;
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
	 * @return the cacheName
	 */
	public String getCacheName() {
		return this.cacheName;
	}

	@Override
	public String getTemplateSQL(String dbProductName) {
		// The product name must be non-null, because detection upper-cases it.
		JDBCMapper.DbType dbType = JDBCMapper.detectDatabaseType(dbProductName);
		if (this.dbTemplateSQLs.containsKey(dbType.toString().toUpperCase())) {
			return this.dbTemplateSQLs.get(dbType.toString().toUpperCase());
		}

		return super.getTemplateSQL();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(getClass().getSimpleName() + "{" + 
				"name=" + this.getName() + ", " 
				+ "definedClass=" + this.getDefinedClass().getName() + ", " 
				+ "resultClass=" + this.getResultClass().getName() + ", "
				+ "resultsetMapping=" + this.getResultsetMapping() + ", " 
				+ "templateSQL=" + this.getTemplateSQL());
		// Hints are appended in HashMap iteration order, which is not fixed.
		if (!this.hints.isEmpty()) {
			int i = 0;
			for (Map.Entry<String, String> entry : this.hints.entrySet()) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(entry.getKey() + "=" + entry.getValue());
				i++;
			}
		}
		sb.append("}");
		return sb.toString();
	}
}
