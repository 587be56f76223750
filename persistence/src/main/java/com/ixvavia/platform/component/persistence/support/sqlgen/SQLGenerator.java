package com.ixvavia.platform.component.persistence.support.sqlgen;

import com.ixvavia.platform.component.persistence.mapping.ColumnMetadata;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.mapping.JoinColumnMetadata;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLGenerator generates SQL templates for different insert/update/delete/select manipulations.
 * Parameters in the generated SQLs use the {@code $ParamName} format; the values of the column
 * "IN" builders become positional {@code ?} parameters.
 */
@SuppressWarnings("rawtypes")
public class SQLGenerator {

	final static Logger log = LoggerFactory.getLogger(SQLGenerator.class);
	
	/**
	 * Build insert SQL for some Entity Class
	 * 
	 * @param entityClass
	 * @return
	 */
	public static String buildInsertSQL(Class<?> entityClass) {

		String tableName = getTableName(entityClass);

		StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName).append(" (");
		StringBuilder valuesSql = new StringBuilder(" VALUES (");
		
		int colIndex = 0;
		
		String colName;
		Collection<ColumnMetadata> columnMetadatas = EntityRepository.getInstance().getAllColumnMetadatas(entityClass);

		for (ColumnMetadata columnMetadata : columnMetadatas) {
			colName = columnMetadata.getName();
			
			if (!columnMetadata.isJoinColumn()) {// not join
				if (colIndex > 0) {
					sql.append(", ");
					valuesSql.append(", ");
				}
		
				sql.append(colName);
				valuesSql.append("$").append(tableName).append(".").append(columnMetadata.getFieldName());
		
				colIndex++;			
				
			} else { // Single Join Column, not Multiple JoinColumn in OneToOne Relationship

				// focus on ManyToOne 
				if (!((JoinColumnMetadata)columnMetadata).isToMany() && !((JoinColumnMetadata)columnMetadata).isOneToOne()) {
					if (colIndex > 0) {
						sql.append(", ");
						valuesSql.append(", ");
					}
					
					// Resolve the referenced column's field name in the referenced entity
					String referencedColumnName = ((JoinColumnMetadata)columnMetadata).getReferencedColumnName();
					String referencedFieldName = EntityRepository.getInstance().getColumnMetadata(
																columnMetadata.getFieldType(), referencedColumnName).getFieldName();
					
					sql.append(colName);
					valuesSql.append("$").append(tableName).append(".").append(columnMetadata.getFieldName())
										  .append(".").append(referencedFieldName);

					colIndex++;
				}
			}
		}

		sql.append(")");
		valuesSql.append(")");
		sql.append(valuesSql);
		return sql.toString();
	}

	/**
	 * Build delete SQL based on some Condition.
	 *
	 * @param entityClass
	 * @param condition
	 * @return
	 */
	public static String buildDeleteByConditionSQL(Class<?> entityClass, Condition condition) {
		String tableName = getTableName(entityClass);
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(tableName);

		if (condition != null) {
			sql.append(" WHERE ").append(condition.getSQLTemplateString());
		}
		
		return sql.toString();
	}
	
	public static String buildDeleteByIdSQL(Class<?> entityClass) {
		
		String tableName = getTableName(entityClass);
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE ");
		
		String pkColumnName = "ID";		
		ColumnMetadata pkColumnMetadata = EntityRepository.getInstance().getPKColumnMetadata(entityClass);
		
		if (pkColumnMetadata != null) {
			pkColumnName = pkColumnMetadata.getName();		
		}
		
		sql.append(pkColumnName).append(" = ").append("$").append(pkColumnName);

		return sql.toString();
	}
	
	/**
	 * Build delete SQL based on multiple (column, value) conditions.
	 * 
	 * @param entityClass
	 * @param columns
	 * @return
	 */
	public static String buildDeleteByColumnSQL(Class entityClass, String... columns) {
		String tableName = getTableName(entityClass);
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE ");

		int colIndex = 0;
		for (String column : columns) {
			if(!EntityRepository.getInstance().isColumnExisted(entityClass, column)) {
				log.warn("Column " + column + " doesn't exist in Table " + tableName);
			}
			
			if (colIndex > 0) {
				sql.append(" AND ");
			}

			sql.append(column).append(" = $").append(column.toUpperCase());

			colIndex++;
		}

		return sql.toString();
	}
	
	/**
	 * Build delete SQL based on primary key column values.
	 * 
	 * It uses only one query to delete entities by ID list.
	 * 
	 * @param entityClass
	 * @param ids
	 * @return
	 */
	public static String buildDeleteByIdInSQL(Class<?> entityClass, long... ids) {
		
		String pkColumnName = "ID";	
		ColumnMetadata pkColumnMetadata = EntityRepository.getInstance().getPKColumnMetadata(entityClass);
		
		if (pkColumnMetadata != null) {
			pkColumnName = pkColumnMetadata.getName();		
		}
		
		String idStringValues[] = new String[ids.length];
	
		for (int i = 0; i < ids.length; i++) {
			idStringValues[i] = ids[i] + "";
		}
		
		// The ids are numbers, so they are written in place of the column builder's parameters.
		String sql = buildDeleteByColumnInSQL(entityClass, pkColumnName, idStringValues);
		for (String id : idStringValues) {
			sql = sql.replaceFirst("\\?", id);
		}
		return sql;
	}

	/**
	 * Build delete SQL based on column "IN" values.
	 * 
	 * It uses only one query to delete entities by column. Each value becomes a positional
	 * parameter "?", to be bound in the same order where the query runs: setParameter(1, colValues[0]), ...
	 * Without values nothing is deleted.
	 *
	 * @param entityClass
	 * @param column
	 * @param colValues
	 * @return
	 */
	public static String buildDeleteByColumnInSQL(Class<?> entityClass, String column, String... colValues) {
		
		String tableName = getTableName(entityClass);

		if(!EntityRepository.getInstance().isColumnExisted(entityClass, column)) {
			log.warn("Column " + column + " doesn't exist in Table " + tableName);
		}
		
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(tableName);

		if (colValues.length > 0) {
			sql.append(" WHERE ").append(column).append(" IN (");
	
			int colIndex = 0;
	
			for (String colValue : colValues) {
				if (colIndex > 0) {
					sql.append(", ");
				}
	
				sql.append("?");
	
				colIndex++;
			}
	
			sql.append(" )");
		} else {
			sql.append(" WHERE 1 = 0");
		}

		return sql.toString();
	}

	/**
	 * Build update SQL for some Entity Class
	 *
	 * @param entityClass
	 * @param updateJoinColumn   whether single (ManyToOne) join columns are updated as well
	 * @return
	 */
	public static String buildUpdateSQL(Class<?> entityClass, boolean updateJoinColumn) {
		String tableName = getTableName(entityClass);

		StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");

		int colIndex = 0;
		String colName;
		Collection<ColumnMetadata> columnMetadatas = EntityRepository.getInstance().getAllColumnMetadatas(entityClass);

		for (ColumnMetadata columnMetadata : columnMetadatas) {
			if (columnMetadata.isPK()) {
				// Don't include primary key column
				continue;
			}

			colName = columnMetadata.getName();

			// Currently, only support updating single join column, not multiple join columns by OneToOne
			if (!columnMetadata.isJoinColumn()) { 
					if (colIndex > 0) {
						sql.append(", ");
					}
					
					sql.append(colName)
							.append(" = $").append(tableName).append(".").append(columnMetadata.getFieldName());
			
					colIndex++;
					
					
				// Update Join Column for non-toMany JoinColumn relationship
			} else {
				if (updateJoinColumn && !((JoinColumnMetadata)columnMetadata).isToMany() 
						&& !((JoinColumnMetadata)columnMetadata).isOneToOne() ) {
					if (colIndex > 0) {
						sql.append(", ");
					}
				
					// Resolve the referenced column's field name in the referenced entity
					String referencedColumnName = ((JoinColumnMetadata)columnMetadata).getReferencedColumnName();
					String referencedFieldName = EntityRepository.getInstance().getColumnMetadata(
																columnMetadata.getFieldType(), referencedColumnName).getFieldName();
							
					sql.append(colName)
						.append("=$").append(tableName).append(".").append(columnMetadata.getFieldName()).append(".").append(referencedFieldName);
			
					colIndex++;
				}
			}
		}

		String pkColumnName = "ID";
		String pkColumnFieldName = "id";
		
		ColumnMetadata pkColumnMetadata = EntityRepository.getInstance().getPKColumnMetadata(entityClass);
		if (pkColumnMetadata != null) {
			pkColumnName = pkColumnMetadata.getName();	
			pkColumnFieldName = pkColumnMetadata.getFieldName();		
		}
		
		sql.append(" WHERE ").append(pkColumnName).append(" = ").append("$").append(tableName).append(".").append(pkColumnFieldName);

		return sql.toString();
	}

	/**
	 * Build update SQL for the given columns, restricted by primary key "IN" values.
	 *
	 * It uses only one query to update entities by ID list. Without ids nothing is updated.
	 * 
	 * @param entityClass
	 * @param colNames
	 * @param ids
	 * @return
	 */
	public static String buildUpdateSQL(Class<?> entityClass, String[] colNames, Long... ids) {
		
		String tableName = getTableName(entityClass);
		
		ColumnMetadata pkColumnMetadata = EntityRepository.getInstance().getPKColumnMetadata(entityClass);
		
		for (String column : colNames) {
			if(!EntityRepository.getInstance().isColumnExisted(entityClass, column)) {
				log.warn("Column " + column + " doesn't exist in Table " + tableName);
			}
		}
		
		StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
	
		if (colNames.length > 0) {
			int colIndex = 0;
			for(String colName: colNames) {
				if (colIndex > 0) {
					sql.append(", ");
				}
	
				sql.append(colName)
					.append("=").append("$").append(colName);
	
				colIndex++;
			}
		}
		
		if (ids.length > 0) {
			sql.append(" WHERE ").append(pkColumnMetadata != null ? pkColumnMetadata.getName() : "ID").append(" IN (");
			
				int colIndex = 0;
				for(long id: ids) {
					
					if (colIndex > 0) {
						sql.append(", ");
					}
					
					sql.append(id);
					
					colIndex++;
				}
			sql.append(" )");
		} else {
			sql.append(" WHERE 1 = 0");
		}

		return sql.toString();
	}

	/**
	 * Build select SQL based on multiple (column, values) conditions.
	 * 
	 * @param entityClass
	 * @param columns
	 * @return
	 */
	public static String buildSelectByColumnSQL(Class<?> entityClass, String... columns) {
		String tableName = getTableName(entityClass);
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName);

		if (columns.length > 0) {
			sql.append(" WHERE ");

			int colIndex = 0;
			for (String column : columns) {
				if(!EntityRepository.getInstance().isColumnExisted(entityClass, column)) {
					log.warn("Column " + column + " doesn't exist in Table " + tableName);
				}

				if (colIndex > 0) {
					sql.append(" AND ");
				}

				sql.append(column).append(" = $").append(column.toUpperCase());

				colIndex++;
			}
		}

		return sql.toString();
	}

	/**
	 * Build select SQL based on the primary key column value.
	 * 
	 * @param entityClass
	 * @return
	 */
	public static String buildSelectByIdSQL(Class<?> entityClass) {
		String pkColumnName = "ID";	
		
		ColumnMetadata pkColumnMetadata = EntityRepository.getInstance().getPKColumnMetadata(entityClass);
		if (pkColumnMetadata != null) {
			pkColumnName = pkColumnMetadata.getName();		
		}

		return buildSelectByColumnSQL(entityClass, pkColumnName);
	}
	
	/**
	 * Build select all SQL.
	 * 
	 * @param entityClass
	 * @return
	 */
	public static String buildSelectAllSQL(Class<?> entityClass) {
		return buildSelectByColumnSQL(entityClass);
	}
	
	/**
	 * Build select SQL based on primary key "IN" values.
	 * 
	 * @param entityClass
	 * @param ids
	 * @return
	 */
	public static String buildSelectInByIdSQL(Class<?> entityClass, long... ids) {
		
		String pkColumnName = "ID";	
		ColumnMetadata pkColumnMetadata = EntityRepository.getInstance().getPKColumnMetadata(entityClass);
		if (pkColumnMetadata != null) {
			pkColumnName = pkColumnMetadata.getName();		
		}
		
		String idStringValues[] = new String[ids.length];
	
		for (int i = 0; i < ids.length; i++) {
			idStringValues[i] = ids[i] + "";
		}
		
		// The ids are numbers, so they are written in place of the column builder's parameters.
		String sql = buildSelectInByColumnSQL(entityClass, pkColumnName, idStringValues);
		for (String id : idStringValues) {
			sql = sql.replaceFirst("\\?", id);
		}
		return sql;
	}
	
	/**
	 * Build select SQL based on column "IN" values.
	 * 
	 * Each value becomes a positional parameter "?", to be bound in the same order where the query
	 * runs: setParameter(1, colValues[0]), ...
	 * 
	 * @param entityClass
	 * @param column
	 * @param colValues
	 * @return
	 */
	public static String buildSelectInByColumnSQL(Class<?> entityClass, String column, String... colValues) {
		String tableName = getTableName(entityClass);

		if(!EntityRepository.getInstance().isColumnExisted(entityClass, column)) {
			log.warn("Column " + column + " doesn't exist in Table " + tableName);
		}

		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName);

		if (colValues.length > 0) {
			sql.append(" WHERE ").append(column).append(" IN (");

			int colIndex = 0;

			for (String colValue : colValues) {
				if (colIndex > 0) {
					sql.append(" , ");
				}

				sql.append("?");

				colIndex++;
			}

			sql.append(" )");
		}

		return sql.toString();
	}

	/**
	 * Build select SQL based on some Condition.
	 * 
	 * @param entityClass
	 * @param condition
	 * @return
	 */
	public static String buildSelectByConditionSQL(Class<?> entityClass, Condition condition) {
		String tableName = getTableName(entityClass);

		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName);

		if (condition != null) {
			sql.append(" WHERE ").append(condition.getSQLTemplateString());
		}
		
		return sql.toString();
	}
	
	/**
	 * Total Record Count of Entity table.
	 * 
	 * @param entityClass
	 * @return
	 */
	public static String buildCountSQL(Class<?> entityClass) {
		return buildCountByConditionSQL(entityClass, null);
	}

	/**
	 * Record Count of Entity table based on some Condition.
	 *
	 * @param entityClass
	 * @param condition
	 * @return
	 */
	public static String buildCountByConditionSQL(Class<?> entityClass, Condition condition) {
		String tableName = getTableName(entityClass);

		StringBuilder sql = new StringBuilder("SELECT COUNT(*)").append(" FROM ").append(tableName);

		if (condition != null) {
			sql.append(" WHERE ").append(condition.getSQLTemplateString());
		}

		return sql.toString();
	}

	/**
	 * @param entityClass
	 * @return tableName
	 */
	public static String getTableName(Class<?> entityClass) {
		return EntityRepository.getInstance()
				   .getEntityMetadata(entityClass)
				   .getTableName();
	}

}
