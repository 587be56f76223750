/*
 * Process-wide registry of named SQL templates and result set mappings, each kept in its own map
 * keyed by name. Entries arrive from entity class annotations through parseEntities, from ORM XML
 * files through parseMappingFiles or parseMappingFile, or by direct registration. A later entry
 * whose name is already present replaces the earlier one after a warning. Lookups read the same
 * maps, and clearGeneratedNamedSQLTemplate removes only generated templates. The maps are plain
 * HashMaps with no locking in this class, so registration that runs alongside lookups needs
 * outside coordination.
 */
package com.ixvavia.platform.component.persistence.query;

import com.ixvavia.platform.component.persistence.utils.XMLUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;

import org.apache.commons.lang.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a singleton
 */
public class QueryRepository {

	/**
	 * Logs parsing progress at info and debug level, and overwrites, JPQL named queries and failed
	 * files at warn level.
	 */
	private final static Logger log = LoggerFactory.getLogger(QueryRepository.class);

	/** single instance */
	private static final QueryRepository instance = new QueryRepository();

	/** storage for NamedSQLTemplates */
	private Map<String, NamedSQLTemplate> namedSQLTemplates = new HashMap<String, NamedSQLTemplate>();

	/** storage for ResultsetMappings */
	private Map<String, ResultsetMapping> resultsetMappings = new HashMap<String, ResultsetMapping>();

	/**
	 * Constructor
	 */
	private QueryRepository() {
	}

	/**
	 * getter method
	 * 
	 * @return the instance
	 */
	public static QueryRepository getInstance() {
		// The single instance is created when the class loads, so every caller shares the same two
		// maps.
		return QueryRepository.instance;
	}

	/**
	 * 获取NamedSQLTemplate集合
	 * 
	 * @return Collection<NamedSQLTemplate>
	 */
	public Collection<NamedSQLTemplate> getNamedSQLTemplates() {
		// Read-only view backed by the map, so it reflects later registrations and removals.
		return Collections.unmodifiableCollection(this.namedSQLTemplates.values());
	}

	/**
	 * 根据名称获取NamedSQLTemplate
	 * 
	 * @param name
	 * @return NamedSQLTemplate
	 */
	public NamedSQLTemplate getNamedSQLTemplate(String name) {
		// Returns null when no template has that name.
		return this.namedSQLTemplates.get(name);
	}

	/**
	 * 查询名称为name的NamedSQLTemplate是否存在
	 * 
	 * @param name
	 * 
	 * @return boolean
	 */
	public boolean containsNamedSQLTemplate(String name) {
		return this.namedSQLTemplates.containsKey(name);
	}

	/**
	 * 根据名称获取ResultsetMapping
	 * 
	 * @param name
	 * @return ResultsetMapping
	 */
	public ResultsetMapping getResultsetMapping(String name) {
		// Returns null when no mapping has that name.
		return this.resultsetMappings.get(name);
	}

	/**
	 * 查询名称为name的ResultsetMapping是否存在
	 * 
	 * @param name
	 * 
	 * @return boolean
	 */
	public boolean containsResultsetMapping(String name) {
		return this.resultsetMappings.containsKey(name);
	}

	/**
	 * * 获取ResultsetMapping集合
	 * 
	 * @return Collection<ResultsetMapping>
	 */
	public Collection<ResultsetMapping> getResultsetMappings() {
		// Returns the map's own values view rather than a read-only one, so removing an element
		// through it removes that mapping from the repository.
		return this.resultsetMappings.values();
	}

	/**
	 * Parse the give entity classes
	 * 
	 * @param entityClasses
	 */
	public void parseEntities(Class<?>[] entityClasses) {
		// For each class, result set mappings are registered first and native queries second; JPQL
		// @NamedQuery annotations are never registered, only warned about.
		for (Class<?> entityClass : entityClasses) {
			parseSqlResultsetMapping(entityClass);
			parseNamedNativeQuery(entityClass);
			if (entityClass.isAnnotationPresent(NamedQueries.class) || entityClass.isAnnotationPresent(NamedQuery.class)) {
				log.warn("Such Classes annotated by @NamedQuery/@NamedQueries, please use @NamedNativeQuery/@NamedNativeQueries instead, " + entityClass.getName());
			}
		}
	}

	/**
	 * Parse the give entity class
	 * 
	 * @param entityClass
	 */
	private void parseNamedNativeQuery(Class<?> entityClass) {
		log.info("Parsing @NamedNativeQuery from: " + entityClass.getName());
		List<String> queryNames = new ArrayList<String>();
		// Both the container and the single annotation are read, so a class carrying both
		// registers all of their queries; the collected names feed only the summary log.
		if (entityClass.isAnnotationPresent(NamedNativeQueries.class)) {
			NamedNativeQueries namedNativeQueries = entityClass.getAnnotation(NamedNativeQueries.class);
			for (NamedNativeQuery namedNativeQuery : namedNativeQueries.value()) {
				NamedSQLTemplate sqlTemplate = new NamedSQLTemplate(namedNativeQuery, entityClass);
				log.debug("Created NamedNatvieQuery: " + sqlTemplate);
				registerNamedSQLTemplate(sqlTemplate);
				queryNames.add(namedNativeQuery.name());
			}
		}

		if (entityClass.isAnnotationPresent(NamedNativeQuery.class)) {
			NamedNativeQuery namedNativeQuery = entityClass.getAnnotation(NamedNativeQuery.class);
			NamedSQLTemplate sqlTemplate = new NamedSQLTemplate(namedNativeQuery, entityClass);
			log.debug("Created NamedNatvieQuery: " + sqlTemplate);
			registerNamedSQLTemplate(sqlTemplate);
			queryNames.add(namedNativeQuery.name());
		}
		log.info("Register NamedQuery for Class: " + entityClass.getName() + ", "
				+ Arrays.toString(queryNames.toArray(new String[queryNames.size()])));
	}

	/**
	 * 登记一个NamedSQLTemplate
	 * 
	 * @param sqlTemplate
	 */
	public void registerNamedSQLTemplate(NamedSQLTemplate sqlTemplate) {
		// Duplicate names overwrite. If two entity classes each declare a query named findAll, the
		// class parsed last wins, and the warning names the class that declared the replaced one.
		if (this.containsNamedSQLTemplate(sqlTemplate.getName())) {
			log.warn("NamedQuery " + sqlTemplate.getName() + " already exsists which was registered in "
					+ this.namedSQLTemplates.get(sqlTemplate.getName()).getDefinedClass()
					+ ", will overwrite existed one");
		}
		this.namedSQLTemplates.put(sqlTemplate.getName(), sqlTemplate);
	}

	/**
	 * 清理自动生成的NamedSQLTemplate
	 */
	public void clearGeneratedNamedSQLTemplate() {
		// Removal goes through the iterator so the key set can shrink while it is traversed
		// without a ConcurrentModificationException.
		Iterator<String> it = this.namedSQLTemplates.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			NamedSQLTemplate t = this.namedSQLTemplates.get(key);
			if (t instanceof GeneratedNamedSQLTemplate) {
				it.remove();
			}
		}
	}

	/**
	 * Parse the give entity class
	 * 
	 * @param entityClass
	 */
	private void parseSqlResultsetMapping(Class<?> entityClass) {
		log.info("Parsing @SqlResultsetMapping from: " + entityClass.getName());
		// Same container-then-single pattern as for native queries.
		if (entityClass.isAnnotationPresent(SqlResultSetMappings.class)) {
			SqlResultSetMappings sqlResultSetMappings = entityClass.getAnnotation(SqlResultSetMappings.class);
			for (SqlResultSetMapping sqlResultSetMapping : sqlResultSetMappings.value()) {
				ResultsetMapping resultsetMapping = new ResultsetMapping(sqlResultSetMapping);
				log.debug("Created SqlResultsetMapping: " + resultsetMapping);
				registerSqlResultsetMapping(resultsetMapping);
			}
		}
		if (entityClass.isAnnotationPresent(SqlResultSetMapping.class)) {
			SqlResultSetMapping sqlResultSetMapping = entityClass.getAnnotation(SqlResultSetMapping.class);
			ResultsetMapping resultsetMapping = new ResultsetMapping(sqlResultSetMapping);
			log.debug("Created SqlResultsetMapping: " + resultsetMapping);
			registerSqlResultsetMapping(resultsetMapping);
		}
	}

	/**
	 * 登记一个ResultsetMapping
	 * 
	 * @param resultsetMapping
	 */
	public void registerSqlResultsetMapping(ResultsetMapping resultsetMapping) {
		// The last registration of a name wins, as with templates.
		if (this.resultsetMappings.containsKey(resultsetMapping.getName())) {
			log.warn("SqlResultsetMapping " + resultsetMapping.getName()
					+ " already exists, will overwrite existed one.");
		}
		this.resultsetMappings.put(resultsetMapping.getName(), resultsetMapping);
	}

	/**
	 * Parse the mapping files
	 * 
	 * @param classloader
	 * @param mappingFiles
	 */
	public void parseMappingFiles(ClassLoader classloader, List<File> mappingFiles) {
		for (File mappingFile : mappingFiles) {
			log.info("Parsing mapping file: " + mappingFile);
			try {
				// Missing files are skipped quietly; any exception while parsing one file is
				// logged, and the loop moves on to the next file.
				if (mappingFile.exists()) {
					parseMappingFile(classloader, mappingFile.toURL());
				}
			} catch (Exception e) {
				log.warn("Failed to parse maping file: " + mappingFile, e);
			}
		}
	}

	/**
	 * Parse the mapping file
	 * 
	 * @param classLoader
	 * @param ormXML
	 * @throws Exception
	 */
	public void parseMappingFile(ClassLoader classLoader, URL ormXML) throws Exception {
		Document doc = XMLUtils.loadDocument(ormXML);
		Element rootElement = doc.getDocumentElement();
		List<Element> entityElements = XMLUtils.getElementsByTagName(rootElement, "entity");
		for (Element entityElement : entityElements) {
			String entityClassName = XMLUtils.getAttributeValue(entityElement, "class");
			// Loads the entity class through the given loader. A class that cannot be found throws
			// out of this method, leaving registered any entries already added from earlier
			// entities in the same file.
			Class<?> entityClass = ClassUtils.getClass(classLoader, entityClassName);
			List<Element> namedNativeQueryElements = XMLUtils.getChildElementsByTagName(entityElement,
					"named-native-query");
			for (Element namedNativeQueryElement : namedNativeQueryElements) {
				// void.class means no result class when the result-class attribute is absent,
				// matching the default of the annotation's resultClass.
				Class<?> resultClass = void.class;
				String resultClassName = XMLUtils.getAttributeValue(namedNativeQueryElement, "result-class");
				if (resultClassName != null) {
					resultClass = ClassUtils.getClass(classLoader, resultClassName);
				}
				NamedSQLTemplate namedSQLTemplate = new NamedSQLTemplate(namedNativeQueryElement, resultClass,
						entityClass);
				log.debug("Created NamedNatvieQuery: " + namedSQLTemplate);
				registerNamedSQLTemplate(namedSQLTemplate);
			}
			List<Element> sqlResultsetMappingElements = XMLUtils.getChildElementsByTagName(entityElement,
					"sql-result-set-mapping");
			for (Element sqlResultsetMappingElement : sqlResultsetMappingElements) {
				// Mappings from the file follow the same overwrite rule as annotated ones.
				ResultsetMapping resultsetMapping = new ResultsetMapping(classLoader, sqlResultsetMappingElement);
				log.debug("Created SqlResultsetMapping: " + resultsetMapping);
				registerSqlResultsetMapping(resultsetMapping);
			}
		}
	}
}
