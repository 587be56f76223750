/*
 * Lazily creates and caches, per entity class, insert, delete-by-id, update and select-by-id
 * templates whose SQL comes from SQLGenerator. Each factory derives a key from a fixed prefix plus
 * the class name. It registers a new template in the shared queryRepository only when that key is
 * absent, then returns whatever the repository holds for the key. Templates of this class report
 * isGenerated as true.
 */
package com.ixvavia.platform.component.persistence.query;

import com.ixvavia.platform.component.persistence.support.sqlgen.SQLGenerator;

public class GeneratedNamedSQLTemplate extends NamedSQLTemplate {

	GeneratedNamedSQLTemplate(String name, String templateSQL,Class resultClass,
			String resultsetMapping, Class<?> defineClass) {
		super(name, templateSQL, resultClass, resultsetMapping, defineClass,
				DEFAULT_CACHE_NAME);
	}

	@Override
	public boolean isGenerated() {
		return true;
	}

	public static NamedSQLTemplate createInsertNamedSQLTemplate(
			Class<?> entityClass) {
		String name = new StringBuilder("_GENERATED_SQL_INSERT_").append(
				entityClass.getName()).toString();
		if (!queryRepository.containsNamedSQLTemplate(name)) {
			// Write statements use Integer as the result class, while the entity remains the
			// defining class.
			GeneratedNamedSQLTemplate sqlTemplate = new GeneratedNamedSQLTemplate(
					name, SQLGenerator.buildInsertSQL(entityClass),
					Integer.class, "", entityClass);
			queryRepository.registerNamedSQLTemplate(sqlTemplate);
		}
		return queryRepository.getNamedSQLTemplate(name);
	}

	public static NamedSQLTemplate createDeleteNamedSQLTemplate(
			Class<?> entityClass) {
		String name = new StringBuilder("_GENERATED_SQL_DELETE_").append(
				entityClass.getName()).toString();
		if (!queryRepository.containsNamedSQLTemplate(name)) {
			GeneratedNamedSQLTemplate sqlTemplate = new GeneratedNamedSQLTemplate(
					name, SQLGenerator.buildDeleteByIdSQL(entityClass),
					Integer.class, "", entityClass);
			queryRepository.registerNamedSQLTemplate(sqlTemplate);
		}
		return queryRepository.getNamedSQLTemplate(name);
	}

	public static NamedSQLTemplate createUpdateNamedSQLTemplate(
			Class<?> entityClass, boolean updateJoinColumn) {
		// The key ignores updateJoinColumn, so the flag passed on the first call for a class fixes
		// the cached SQL for every later call.
		String name = new StringBuilder("_GENERATED_SQL_UPDATE_").append(
				entityClass.getName()).toString();
		if (!queryRepository.containsNamedSQLTemplate(name)) {
			GeneratedNamedSQLTemplate sqlTemplate = new GeneratedNamedSQLTemplate(
					name, SQLGenerator
							.buildUpdateSQL(entityClass, updateJoinColumn),
					Integer.class, "", entityClass);
			queryRepository.registerNamedSQLTemplate(sqlTemplate);
		}
		return queryRepository.getNamedSQLTemplate(name);
	}

	public static NamedSQLTemplate createSelectNamedSQLTemplate(
			Class<?> entityClass) {
		String name = new StringBuilder("_GENERATED_SQL_SELECT_").append(
				entityClass.getName()).toString();
		if (!queryRepository.containsNamedSQLTemplate(name)) {
			// Unlike the write statements, the select template's result class is the entity class
			// itself.
			GeneratedNamedSQLTemplate sqlTemplate = new GeneratedNamedSQLTemplate(
					name, SQLGenerator.buildSelectByIdSQL(entityClass),
					entityClass, "", entityClass);
			queryRepository.registerNamedSQLTemplate(sqlTemplate);
		}
		return queryRepository.getNamedSQLTemplate(name);
	}

}
