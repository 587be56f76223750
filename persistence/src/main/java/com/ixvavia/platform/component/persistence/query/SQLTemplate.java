/*
 * Holds a fixed SQL string together with the result class and optional result-set mapping name
 * that say how its rows are read, and answers column-type questions from that metadata.
 * getColumnClass looks first at the result class's column metadata in EntityRepository. If that
 * finds nothing, it walks the entity results of the named mapping in QueryRepository.
 * createJoinColumnQueryNamedSQLTemplate builds a named template for loading the target of a join
 * column, registers it in the shared QueryRepository only when its composed name is not yet
 * present, and always returns the registered instance. The base class gives the same SQL for any
 * database product and reports itself as not generated.
 */
package com.ixvavia.platform.component.persistence.query;

import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.persistence.EntityHelper;
import com.ixvavia.platform.component.persistence.mapping.ColumnMetadata;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.mapping.JoinColumnMetadata;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 用于处理非动态SQL的SQL模版类，是{@link NamedSQLTemplate}和
 * {@link GeneratedNamedSQLTemplate}的父类
 */
public class SQLTemplate {

	/**
	 * The SQL text returned by both getTemplateSQL overloads.
	 */
	protected String templateSQL;

	public static final String DEFAULT_CACHE_NAME = "DEFAULT_CACHE";

	/**
	 * Shared repository singleton; createJoinColumnQueryNamedSQLTemplate uses it to check,
	 * register and fetch named templates.
	 */
	public static final QueryRepository queryRepository = QueryRepository
			.getInstance();
	protected Class<?> resultClass;
	/**
	 * "" means no mapping: the constructor keeps it for null or blank input, and getColumnClass
	 * skips the mapping lookup when it is "".
	 */
	protected String resultsetMapping = "";

	/**
	 * 创建一个新的实例 SQLTemplate.
	 * 
	 * @param sqlTemplate
	 * @param resultClass
	 * @param resultsetMapping
	 */
	public SQLTemplate(final String sqlTemplate, final Class<?> resultClass,
			final String resultsetMapping) {
		templateSQL = sqlTemplate;
		this.resultClass = resultClass;
		// Null or whitespace-only names leave the default "", so later code compares against ""
		// and never needs a null check.
		if (resultsetMapping != null && !resultsetMapping.trim().equals("")) {
			this.resultsetMapping = resultsetMapping;
		}

	}

	/**
	 * 得到某列的的类型.
	 * 
	 * @param columnName
	 * @return
	 */
	public Class<?> getColumnClass(final String columnName) {
		// void.class marks a template without an entity result class, as DAOSupport builds for
		// mapping-only queries, so the entity metadata lookup is skipped.
		if (!this.resultClass.equals(void.class)) {
			final ColumnMetadata columnMetadata = EntityRepository.getInstance()
					.getColumnMetadata(this.getResultClass(), columnName);
			if (columnMetadata != null) {
				return columnMetadata.getFieldType();
			}
		}
		// Fallback through the named mapping; entity results are tried in list order and the first
		// that yields a type wins.
		if (!"".equals(this.resultsetMapping)) {
			final ResultsetMapping sqlResultsetMapping = QueryRepository
					.getInstance().getResultsetMapping(this.resultsetMapping);

			final List<EntityResultMapping> entityResultMappings = sqlResultsetMapping
					.getEntityResults();
			for (final EntityResultMapping entityResultMapping : entityResultMappings) {
				// The mapping's name for this column is used both as a column-metadata key and as
				// a reflected field name on that entity class.
				final String fieldColumnName = entityResultMapping
						.getFieldName(columnName);
				final ColumnMetadata columnMetadata = EntityRepository
						.getInstance().getColumnMetadata(
								entityResultMapping.getEntityClass(),
								fieldColumnName);
				if (columnMetadata != null) {
					return columnMetadata.getFieldType();
				}
				// Without column metadata, the declared field's Java type found by reflection is
				// used instead.
				final Field field = ClassUtils.getField(
						entityResultMapping.getEntityClass(), fieldColumnName);
				if (field != null) {
					return field.getType();
				}
			}
		}
		// Null when neither the result class nor any mapped entity knows the column, so callers
		// must handle a missing type.
		return null;

	}

	/**
	 * 得到连接的列
	 * 
	 * @return
	 */
	public Collection<JoinColumnMetadata> getJoinColumnMetadatas() {
		return EntityRepository.getInstance().getJoinColumnEntries(
				this.getResultClass());
	}

	public String getTemplateSQL() {
		return templateSQL;
	}

	/**
	 * 产生针对特定数据库的SQL
	 * 
	 * @param dbProductName
	 * @return
	 */
	public String getTemplateSQL(final String dbProductName) {
		// The product name is ignored here, so every database gets the same base SQL.
		return this.getTemplateSQL();
	}

	public Class<?> getResultClass() {
		return resultClass;
	}

	public String getResultsetMapping() {
		return resultsetMapping;
	}

	/**
	 * 是否是生成的SQLTEMPLATE.
	 * 
	 * @return
	 */
	public boolean isGenerated() {
		// Templates of this base class are never marked as generated.
		return false;
	}

	public NamedSQLTemplate createJoinColumnQueryNamedSQLTemplate(
			final JoinColumnMetadata joinColumnMetadata) {
		// The registry key joins defining class, join column and target class, e.g. defining class
		// a.Order, column OWNER, target a.User gives _AUTO_JOINCOLUMN_a.Order_OWNER_a.User.
		final Class defineClass = EntityHelper.getEntityClass(joinColumnMetadata.getDefineClass());
		final StringBuilder nameBuilder = new StringBuilder("_AUTO_JOINCOLUMN_"
				).append(defineClass.getName()).append("_")
				.append(joinColumnMetadata.getName()).append("_")
				.append(joinColumnMetadata.getTargetEntity().getName());
		// 如果已经存在，直接返回
		final String name = nameBuilder.toString();

		// A template already registered under this name is reused as is, so it is only built the
		// first time.
		if (!queryRepository.containsNamedSQLTemplate(name)) {
			NamedSQLTemplate sqlTemplate = null;
			// A non-blank column definition is taken verbatim as the SQL; otherwise a lookup on
			// the referenced table is generated.
			if (joinColumnMetadata.getColumnDefinition() != null
					&& joinColumnMetadata.getColumnDefinition().trim().length() != 0) {
				sqlTemplate = new NamedSQLTemplate(name, joinColumnMetadata
						.getColumnDefinition(), joinColumnMetadata
						.getTargetEntity(), "",defineClass,DEFAULT_CACHE_NAME);
			} else {
				// E.g. referenced table USERS, referenced column ID, join column OWNER_ID gives
				// SELECT * FROM USERS WHERE ID = $OWNER_ID.
				final StringBuilder sql = new StringBuilder("SELECT * FROM ")
						.append(joinColumnMetadata.getReferencedTableName())
						.append(" WHERE ").append(
								joinColumnMetadata.getReferencedColumnName())
						.append(" = $").append(joinColumnMetadata.getName());

				// Unlike the column-definition branch, which passes DEFAULT_CACHE_NAME, this one
				// passes the defining class name as the last argument.
				sqlTemplate = new NamedSQLTemplate(name, sql.toString(),
						joinColumnMetadata.getTargetEntity(), "",defineClass,defineClass.getName());
			}
			queryRepository.registerNamedSQLTemplate(sqlTemplate);
		}

		// The template is read back from the repository, so callers get the same registered
		// instance whether it was just built or already present.
		return queryRepository.getNamedSQLTemplate(name);

	}
}
