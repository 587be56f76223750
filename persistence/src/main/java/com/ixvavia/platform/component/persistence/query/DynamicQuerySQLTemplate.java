/*
 * Builds query templates whose SQL text is assembled at runtime. The SQL comes from one of three
 * sources: a populated entity, a CriteriaQuery, or caller-supplied native SQL into which
 * entity-derived conditions are spliced. Each factory reads entity metadata from EntityRepository
 * and writes placeholder tokens such as $TABLE.field into the WHERE clause. It records the
 * matching ConditionMeta under that same token in a map, which is attached to the new template
 * through setReferencedConditionMetas. getAllParameters later flattens that map into name-to-value
 * parameters, and the count factory reuses a finished template's FROM part together with its map.
 */
package com.ixvavia.platform.component.persistence.query;

import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.persistence.EntityHelper;
import com.ixvavia.platform.component.persistence.annotation.ConditionMeta;
import com.ixvavia.platform.component.persistence.annotation.Order;
import com.ixvavia.platform.component.persistence.annotation.OrderMeta;
import com.ixvavia.platform.component.persistence.mapping.ColumnMetadata;
import com.ixvavia.platform.component.persistence.mapping.EntityMetadata;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.mapping.JoinColumnMetadata;
import com.ixvavia.platform.component.persistence.query.condition.CriteriaQuery;
import com.ixvavia.platform.component.persistence.query.condition.Orderby;
import com.ixvavia.platform.component.persistence.query.condition.WhereExpression;
import com.ixvavia.platform.component.persistence.support.sqlgen.Condition;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.PersistenceException;

import org.apache.commons.lang.StringUtils;

public class DynamicQuerySQLTemplate extends NamedSQLTemplate {

	/**
	 * Keys are the placeholder tokens written into the SQL ($TABLE.field, $name or #name#); values
	 * carry the name, alias, operator and bound value for each token.
	 */
	private Map<String, ConditionMeta> referencedConditionMetas = new HashMap<String, ConditionMeta>();

	public DynamicQuerySQLTemplate(String name, String templateSQL,
			Class<?> resultClass) {
		// The result class doubles as the defining class, and the resultset mapping name is empty.
		super(name, templateSQL, resultClass, "", resultClass, DEFAULT_CACHE_NAME);
	}

	public DynamicQuerySQLTemplate(String name, String templateSQL,
			Class<?> resultClass, String resultsetMapping, Class<?> defineClass) {
		super(name, templateSQL, resultClass, resultsetMapping, defineClass, DEFAULT_CACHE_NAME);
	}

	public Map<String, Object> getAllParameters() {
		// Entries with a null value are dropped. A meta with a non-empty alias is published twice,
		// under its name and its alias, with the same value. If two metas share a name, whichever
		// the HashMap iterates last wins.
		Map<String, Object> parameters = new HashMap<String, Object>();
		for (Map.Entry<String, ConditionMeta> entry : this.referencedConditionMetas
				.entrySet()) {
			ConditionMeta cm = entry.getValue();
			if (cm.getValue() != null) {
				parameters.put(cm.getName(), cm.getValue());
				if (cm.getAlias()!=null && cm.getAlias().length() > 0) {
					parameters.put(cm.getAlias(), cm.getValue());
				}
			}
		}
		return parameters;
	}

	/**
	 * Query-by-example. Every non-null, non-empty normal column of the entity, and of each
	 * populated to-one reference, becomes a condition using the operator from that column's
	 * ConditionMeta. Example: table EMP with only name set gives SELECT EMP.* FROM EMP WHERE
	 * EMP.NAME op $EMP.name, with map key $EMP.name. The entity itself is also stored under $EMP.
	 */
	public static DynamicQuerySQLTemplate createDynamicEntitySQLTemplate(
			Object entity) {
		Class<?> entityClass = EntityHelper.getEntityClass(entity);
		Map<String, ConditionMeta> referencedConditionMetas = new HashMap<String, ConditionMeta>();
		String tableName = EntityRepository.getInstance().getEntityMetadata(
				entityClass).getTableName();
		ConditionMeta entityConditionMeta = new ConditionMeta();
		entityConditionMeta.setName(tableName);
		entityConditionMeta.setValue(entity);
		referencedConditionMetas.put(new StringBuilder("$").append(tableName)
				.toString(), entityConditionMeta);

		StringBuilder selectSQL = new StringBuilder("SELECT ")
				.append(tableName).append(".* FROM ").append(tableName);
		StringBuilder conditionSQL = new StringBuilder();
		ColumnMetadata pkColumnMetadata = EntityRepository.getInstance()
				.getPKColumnMetadata(entityClass);
		Collection<JoinColumnMetadata> joinColumnMetadatas = EntityRepository
				.getInstance().getJoinColumnEntries(entityClass);
		for (JoinColumnMetadata jcm : joinColumnMetadatas) {
			// 排除一对多和多对多关系的MAPPING
			if (jcm.isToMany()) {
				continue;
			}
			// A one-to-one join compares the owner's primary key column with the referenced
			// column; other to-one joins use the join column's own name. LEFT JOIN keeps rows
			// whose reference is absent.
			selectSQL.append(" LEFT JOIN ")
					.append(jcm.getReferencedTableName())
					.append(" ON ")
					.append(tableName)
					.append(".")
					.append(jcm.isOneToOne() ? pkColumnMetadata.getName()
							: jcm.getName()).append("=")
					.append(jcm.getReferencedTableName()).append(".")
					.append(jcm.getReferencedColumnName());
			Object referencedObject = ClassUtils.getFieldValue(entity,
					jcm.getFieldName());
			// A null reference still produces the join but adds no conditions and no map entry.
			if (referencedObject != null) {
				ConditionMeta referencedConditionMeta = new ConditionMeta();
				referencedConditionMeta.setName(jcm.getReferencedTableName());
				referencedConditionMeta.setValue(referencedObject);
				referencedConditionMetas.put(
						new StringBuilder("$").append(
								jcm.getReferencedTableName()).toString(),
						referencedConditionMeta);

				Collection<ColumnMetadata> referencedColumnMetadatas = EntityRepository
						.getInstance().getNormalColumnMetadatas(
								jcm.getTargetEntity());
				for (ColumnMetadata referencedColumnMetadata : referencedColumnMetadatas) {
					Object referencedValue = referencedColumnMetadata
							.getFieldValue(referencedObject);
					if (referencedValue != null
							&& !"".equals(referencedValue)) {
						// The first condition opens the clause with WHERE, and each later one is
						// prefixed by AND; the owner's columns below continue the same clause.
						if (conditionSQL.toString().length() > 0) {
							conditionSQL.append(" AND ");
						} else {
							conditionSQL.append(" WHERE ");
						}
						ConditionMeta referenceConditionMeta = referencedColumnMetadata
								.getConditionMeta();
						conditionSQL
								.append(jcm.getReferencedTableName())
								.append(".")
								.append(referencedColumnMetadata.getName())
								.append(" ")
								.append(referenceConditionMeta
										.getOperator())
								.append(" ");
						conditionSQL.append("$")
								.append(jcm.getReferencedTableName()).append(
										".").append(
										referencedColumnMetadata.getFieldName());
						String reference = "$" + jcm.getReferencedTableName()
								+ "."
								+ referencedColumnMetadata.getFieldName();
						// The column metadata's own ConditionMeta receives the value and is
						// stored, so the operator defined on it is kept together with the bound
						// value.
						referenceConditionMeta.setValue(referencedValue);
						referencedConditionMetas.put(reference,
								referenceConditionMeta);
					}
				}
			}
		}
		Collection<ColumnMetadata> columnMetadatas = EntityRepository
				.getInstance().getNormalColumnMetadatas(entityClass);
		List<OrderMeta> orderMetas = new ArrayList<OrderMeta>();
		for (ColumnMetadata cm : columnMetadatas) {
			Object value = cm.getFieldValue(entity);
			if (value != null && !"".equals(value)) {
				if (conditionSQL.toString().length() > 0) {
					conditionSQL.append(" AND ");
				} else {
					conditionSQL.append(" WHERE ");
				}
				conditionSQL.append(tableName).append(".").append(cm.getName())
						.append(" ").append(cm.getConditionMeta().getOperator())
						.append(" ");
				conditionSQL.append("$").append(tableName).append(".").append(
						cm.getFieldName());
				String reference = "$" + tableName + "." + cm.getFieldName();
				cm.getConditionMeta().setValue(value);
				referencedConditionMetas.put(reference, cm.getConditionMeta());
			}
			// order
			if (cm.getField().isAnnotationPresent(Order.class)) {
				Order order = cm.getField().getAnnotation(Order.class);
				OrderMeta om = new OrderMeta(new StringBuilder(String.valueOf(tableName))
						.append(".").append(cm.getName()).toString(), order
						.index(), order.sort());
				orderMetas.add(om);
			}
		}
		// Ascending by annotation index, so index 1 comes before index 2.
		Collections.sort(orderMetas, new Comparator<OrderMeta>() {
			public int compare(OrderMeta first, OrderMeta second) {
				return first.getIndex() - second.getIndex();
			}
		});
		StringBuilder orderSQL = new StringBuilder();
		// Columns are joined by commas, and only the last one receives a sort keyword. For
		// example, A (index 1) and B (index 2, DESC) give ' order by EMP.A, EMP.B DESC'.
		for (int i = 0; i < orderMetas.size(); i++) {
			OrderMeta om = orderMetas.get(i);
			if (orderSQL.toString().length() > 0) {
				orderSQL.append(" ");
			} else {
				orderSQL.append(" order by ");
			}
			orderSQL.append(om.getColumnName());
			if (i == orderMetas.size() - 1) {
				orderSQL.append(" ").append(om.getSortType());
			} else {
				orderSQL.append(",");
			}
		}
		String sql = new StringBuilder(selectSQL.toString()).append(
				conditionSQL.toString()).append(orderSQL.toString()).toString();
		// The class's toString plus the full SQL text form the template name, so identical SQL for
		// one class yields identical names.
		String name = entityClass + "_" + sql;
		DynamicQuerySQLTemplate sqlTemplate = new DynamicQuerySQLTemplate(name,
				sql, entityClass, "", entityClass);
		sqlTemplate.setReferencedConditionMetas(referencedConditionMetas);
		return sqlTemplate;
	}

	// ----增加对级联属性型转换为实体类的表字段名-----------------------

	private static String parseColumnName(Class<?> clazz, String propertyName) {
		// Dotted paths are resolved one segment at a time. For 'dept.name', the declared type of
		// field dept becomes the class and 'name' is resolved against it, giving that entity's
		// table name, a dot and the @Column name.
		if (propertyName.indexOf(".") != -1) {
			String subProperty = StringUtils.substringBefore(propertyName, ".");
			Class<?> entityClass = ClassUtils.getField(clazz, subProperty)
					.getType();
			return parseColumnName(entityClass, StringUtils.substringAfter(
					propertyName, "."));
		}

		EntityMetadata entityMetadata = EntityRepository.getInstance().getEntityMetadata(
				clazz);
		if (entityMetadata != null) {
			StringBuilder sb = new StringBuilder(entityMetadata.getTableName());
			Field f = ClassUtils.getField(clazz, propertyName);
			// Without @Column on the field, only the bare table name is returned; a class without
			// entity metadata yields null.
			if (f.isAnnotationPresent(Column.class)) {
				Column column = f.getAnnotation(Column.class);
				sb.append(".").append(column.name());
			}

			return sb.toString();
		}

		return null;
	}

	public static DynamicQuerySQLTemplate createDynamicEntitySQLTemplate(
			CriteriaQuery cc) {
		Map<String, ConditionMeta> referencedConditionMetas = new HashMap<String, ConditionMeta>();
		Class<?> entityClass = null;
		try {
			// The entity class is given by name and loaded through the thread context class
			// loader; a missing class surfaces as PersistenceException.
			entityClass = Thread.currentThread().getContextClassLoader()
					.loadClass(cc.getEntityClass());
		} catch (ClassNotFoundException e) {
			throw new PersistenceException(new StringBuilder(
					"Not found entity class ").append(cc.getEntityClass())
					.toString());
		}
		String tableName = EntityRepository.getInstance().getEntityMetadata(
				entityClass).getTableName();
		ColumnMetadata pkColumnMetadata = EntityRepository.getInstance()
				.getPKColumnMetadata(entityClass);
		StringBuilder selectSQL = new StringBuilder("SELECT ")
				.append(tableName).append(".* FROM ").append(tableName);
		Collection<JoinColumnMetadata> joinColumnMetadatas = EntityRepository
				.getInstance().getJoinColumnEntries(entityClass);
		// This builds the same to-one LEFT JOINs as the entity-based factory, so cascaded
		// properties resolved by parseColumnName point at joined tables.
		for (JoinColumnMetadata jcm : joinColumnMetadatas) {
			// 排除一对多和多对多关系的MAPPING
			if (jcm.isToMany()) {
				continue;
			}
			selectSQL.append(" LEFT JOIN ")
					.append(jcm.getReferencedTableName())
					.append(" ON ")
					.append(tableName)
					.append(".")
					.append(jcm.isOneToOne() ? pkColumnMetadata.getName()
							: jcm.getName()).append("=")
					.append(jcm.getReferencedTableName()).append(".")
					.append(jcm.getReferencedColumnName());
		}
		StringBuilder conditionSQL = new StringBuilder();
		if (cc.getExprs() != null) {
			for (WhereExpression wc : cc.getExprs()) {
				String columnName = parseColumnName(entityClass, wc
						.getProperty());

				if (conditionSQL.toString().length() > 0) {
					conditionSQL.append(" AND ");
				} else {
					conditionSQL.append(" WHERE ");
				}
				ConditionMeta cm = new ConditionMeta();
				cm.setValue(wc.getValue());
				cm.setOperator(wc.getOperator());
				cm.setName(wc.getProperty().replace(".", "_"));

				// Dots become underscores in the placeholder. Property 'dept.name' is bound as
				// $dept_name, or as #dept_name# when the operator is IN, and the same text is the
				// map key.
				String referenceId = new StringBuilder("$").append(
						wc.getProperty().replace(".", "_")).toString();
				if (wc.getOperator() == Condition.OPERATOR.IN) {
					referenceId = new StringBuilder("#").append(
							wc.getProperty().replace(".", "_")).append("#")
							.toString();
				}
				referencedConditionMetas.put(referenceId, cm);

				// Each expression is written as column, operator text and placeholder; expressions
				// are joined only with AND.
				conditionSQL.append(columnName).append(" ").append(
						wc.getOperator()).append(" ").append(referenceId);
			}
		}

		// ----增加对级联属性型进行排序处理-------------
		StringBuilder orderSQL = new StringBuilder();
		if (cc.getOrderbys() != null) {
			// Orderby entries follow the same comma joining as the entity factory, so only the
			// last entry contributes its sort keyword.
			for (int i = 0; i < cc.getOrderbys().size(); i++) {
				Orderby orderby = cc.getOrderbys().get(i);
				if (orderSQL.toString().length() > 0) {
					orderSQL.append(" ");
				} else {
					orderSQL.append(" ORDER BY ");
				}
				String columnName = parseColumnName(entityClass, orderby
						.getProperty());
				orderSQL.append(columnName);

				if (i == cc.getOrderbys().size() - 1) {
					orderSQL.append(" ").append(orderby.getSort());
				} else {
					orderSQL.append(",");
				}
			}
		}
		String sql = new StringBuilder(selectSQL.toString()).append(
				conditionSQL.toString()).append(orderSQL.toString()).toString();
		String name = entityClass + "_" + sql;
		DynamicQuerySQLTemplate sqlTemplate = new DynamicQuerySQLTemplate(name,
				sql, entityClass, "", entityClass);

		sqlTemplate.setReferencedConditionMetas(referencedConditionMetas);
		return sqlTemplate;
	}

	public static DynamicQuerySQLTemplate createCountNamedSQLTemplate(
			DynamicQuerySQLTemplate sqlTemplate) {
		// The count template puts whatever SQLParser.parseFrom returns for the source SQL after
		// SELECT COUNT(*) FROM, and is typed as Integer.
		StringBuilder countBuffer = new StringBuilder("SELECT COUNT(*) FROM ");
		countBuffer.append(SQLParser.parseFrom(sqlTemplate.getTemplateSQL()));
		String name = new StringBuilder().append(Integer.class).append("_")
				.append(countBuffer.toString()).toString();
		DynamicQuerySQLTemplate countTemplate = new DynamicQuerySQLTemplate(
				name, countBuffer.toString(), Integer.class, "", Integer.class);
		// The source's map object itself is attached, so both templates see later changes to it.
		countTemplate.setReferencedConditionMetas(sqlTemplate
				.getReferencedConditionMetas());
		return countTemplate;
	}

	public Map<String, ConditionMeta> getReferencedConditionMetas() {
		return referencedConditionMetas;
	}

	public void setReferencedConditionMetas(
			Map<String, ConditionMeta> conditionMetas) {
		// The given map is stored by reference; nothing is merged with the previous map.
		this.referencedConditionMetas = conditionMetas;
	}

	/**
	 * Every non-null, non-empty normal column of the entity appends ' AND name op $column' to
	 * native SQL. When a resultset mapping is named, the resultClass fields listed in its entity
	 * results are also read from the entity and bound as $fieldName, without adding any SQL.
	 */
	public static DynamicQuerySQLTemplate createDynamicNativeSQLTemplate(
			String sql, String resultsetMapping, Object entity,
			Class<?> resultClass) {
		Map<String, ConditionMeta> referencedConditionMetas = new HashMap<String, ConditionMeta>();
		Class<?> entityClass = EntityHelper.getEntityClass(entity);
		Collection<ColumnMetadata> columnMetadatas = EntityRepository
				.getInstance().getNormalColumnMetadatas(entityClass);
		StringBuffer criteriaSQL = new StringBuffer("");
		for (ColumnMetadata cm : columnMetadatas) {
			Object value = cm.getFieldValue(entity);
			if (value != null && !"".equals(value)) {
				// Each fragment starts with AND, which is why a newly inserted WHERE is written as
				// WHERE 1=1.
				criteriaSQL.append(" AND ");
				String statement = new StringBuilder(cm.getConditionMeta()
						.toConditionName()).append(" ").append(
						cm.getConditionMeta().getOperator()).append(" ")
						.append("$").append(cm.getName()).toString();
				criteriaSQL.append(statement);
				cm.getConditionMeta().setValue(value);
				referencedConditionMetas.put(new StringBuilder("$").append(
						cm.getName()).toString(), cm.getConditionMeta());
			}
		}
		if (resultsetMapping != null && !"".equals(resultsetMapping)) {
			ResultsetMapping sqlResultsetMapping = QueryRepository
					.getInstance().getResultsetMapping(resultsetMapping);
			if (sqlResultsetMapping != null) {
				for (EntityResultMapping entityMapping : sqlResultsetMapping
						.getEntityResults()) {
					for (FieldResultMapping fieldMapping : entityMapping
							.getFieldResultMappings()) {
						Object value = null;
						Field field = ClassUtils.getField(resultClass,
								fieldMapping.getName());
						if (field != null) {
							// The resultClass field is read reflectively from the entity; a read
							// that throws leaves value null, and that field is skipped.
							field.setAccessible(true);
							try {
								value = field.get(entity);
							} catch (Exception e) {
							}
							if (value != null) {
								ConditionMeta conditionMeta = new ConditionMeta();
								conditionMeta.setName(fieldMapping.getName());
								conditionMeta.setValue(value);
								referencedConditionMetas.put(new StringBuilder(
										"$").append(fieldMapping.getName())
										.toString(), conditionMeta);
							}
						}
					}
				}
			}

		}

		StringBuilder executeSQL = null;
		// Without criteria, the caller's SQL is used unchanged.
		if (criteriaSQL.length() == 0) {
			executeSQL = new StringBuilder(sql);
		} else {
			// Tabs become spaces so ' WHERE ' and ' ORDER ' can match. Positions found in the
			// upper-cased copy are applied to the original, which lines up for ASCII text.
			sql = sql.replaceAll("\t", " ");
			String toUpperCaseSQL = sql.toUpperCase();
			String whereSql = " WHERE ";
			String whereOneSql = " WHERE 1=1 ";
			String orderSql = " ORDER ";

			int whereIndex = toUpperCaseSQL.indexOf(whereSql);
			int orderIndex = toUpperCaseSQL.indexOf(orderSql);

			// Only the first WHERE and ORDER are used. Example: 'SELECT * FROM T ORDER BY ID' with
			// one criterion becomes 'SELECT * FROM T WHERE 1=1  AND X op $X ORDER BY ID'.
			if (whereIndex == -1 && orderIndex == -1) {
				executeSQL = new StringBuilder(sql).append(whereOneSql).append(criteriaSQL);
			} else if (whereIndex == -1) {
				executeSQL = new StringBuilder(sql.substring(0, orderIndex))
						.append(whereOneSql).append(criteriaSQL).append(
								sql.substring(orderIndex));
			} else if (orderIndex == -1) {
				// An existing WHERE keeps its condition text, and the AND fragments are appended
				// after it; an empty WHERE becomes WHERE 1=1.
				executeSQL = new StringBuilder(sql.substring(0, whereIndex));
				String oldWhereCondition = sql.substring(
						whereIndex + whereSql.length()).trim();
				if (oldWhereCondition.length() > 0) {
					executeSQL.append(" WHERE ").append(oldWhereCondition)
							.append(criteriaSQL);
				} else {
					executeSQL.append(whereOneSql).append(criteriaSQL);
				}

			} else {
				executeSQL = new StringBuilder(sql.substring(0, whereIndex));
				String oldWhereCondition = sql.substring(
						whereIndex + whereSql.length(), orderIndex).trim();
				if (oldWhereCondition.length() > 0) {
					executeSQL.append(" WHERE ").append(oldWhereCondition)
							.append(criteriaSQL);
				} else {
					executeSQL.append(whereOneSql).append(criteriaSQL);
				}
				executeSQL.append(sql.substring(orderIndex));
			}

		}
		// The template name is the result class name plus the final SQL.
		String name = new StringBuilder(resultClass.getName()).append("_")
				.append(executeSQL.toString()).toString();
		DynamicQuerySQLTemplate sqlTemplate = new DynamicQuerySQLTemplate(name,
				executeSQL.toString(), resultClass, resultsetMapping,
				resultClass);
		sqlTemplate.setReferencedConditionMetas(referencedConditionMetas);
		return sqlTemplate;
	}

	public void setSQLTemplate(String templateSQL) {
		// Replaces the inherited SQL text; the condition map is left as it was.
		this.templateSQL = templateSQL;
	}
}
