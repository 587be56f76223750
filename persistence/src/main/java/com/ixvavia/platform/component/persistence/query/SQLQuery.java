/*
 * Turns an SQLTemplate into a JDBC statement and runs it: buildSQL rewrites the template into
 * plain SQL while collecting the bind values in placeholder order, bind passes them to a
 * JDBCMapper, and executeQuery turns each row into a result through mapRow. Parameters, paging
 * bounds and the connection are state kept between calls, so the setters must run before
 * getResultList or executeUpdate. Each execution first clears result and then runs between the
 * EntityManager's before and after callbacks, which can read it or preset it. The connection stays
 * open after execution until closeConnection.
 */
package com.ixvavia.platform.component.persistence.query;

import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.persistence.EntityManagerExt;
import com.ixvavia.platform.component.persistence.cache.CacheFactory;
import com.ixvavia.platform.component.persistence.mapping.EntityFactory;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.mapping.MappingEntity;
import com.ixvavia.platform.component.transaction.EntityTransactionImpl;
import com.ixvavia.platform.component.transaction.TransactionConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.PersistenceException;
import javax.persistence.TemporalType;
import javax.transaction.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the SQL of an SQLTemplate over JDBC.
 * <p>
 * Placeholders: "$NAME" binds the parameter NAME, "$NAME.prop[.prop]" a property of it (field of an
 * entity, key of a Map, column of a MappingEntity), "#NAME#" expands a Collection or array into
 * "(?, ?, ...)", and "?" / "?n" bind positional parameters. Parameter names ignore case; an unset
 * parameter binds NULL.
 * <p>
 * Rows become: the first column for a scalar result class, a MappingEntity without a result class,
 * entities (proxies loading their join columns lazily) for an entity class, or what a result-set
 * mapping names (one value, or an Object[] for several).
 * <p>
 * The EntityManager's query synchronizations run around every execution; when one of them (the
 * cache) presets the result, the database is not asked.
 */
public class SQLQuery implements QueryExt {

	private static final Logger log = LoggerFactory.getLogger(SQLQuery.class);

	private EntityManagerExt em;

	private SQLTemplate sqlTemplate;

	/**
	 * Reused across executions while it is open; getConnection replaces it once it is null or
	 * closed.
	 */
	private Connection connection;

	/** parameter values by upper-cased name; positional ones under "?n" */
	private Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	private Map<String, Object> hints = new HashMap<String, Object>(2);

	private int firstResult = 0;

	/** <= 0: no limit */
	private int maxResult = 0;

	/**
	 * The outcome of the latest execution: a List for queries, an Integer count for updates. A
	 * before-callback may fill it through setResult.
	 */
	private Object result;

	public SQLQuery(EntityManagerExt em, SQLTemplate sqlTemplate) {
		this(em, sqlTemplate, null);
	}

	/**
	 * @param connection
	 *            used while it is open, e.g. the connection of the query that loaded the entity
	 *            whose join column this query loads
	 */
	public SQLQuery(EntityManagerExt em, SQLTemplate sqlTemplate, Connection connection) {
		this.em = em;
		this.sqlTemplate = sqlTemplate;
		this.connection = connection;
	}

	public SQLTemplate getSQLTemplate() {
		return sqlTemplate;
	}

	public EntityManagerExt getEntityManager() {
		return em;
	}

	public CacheFactory getCacheFactory() {
		return em.getEntityManagerFactory().getCacheFactory();
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Map<String, Object> getParameterMap() {
		return parameters;
	}

	public int getFirstResult() {
		return firstResult;
	}

	public int getMaxResult() {
		return maxResult;
	}

	public String getName() {
		// A named template is identified by its name, and an unnamed one by its template SQL text.
		if (sqlTemplate instanceof NamedSQLTemplate) {
			return ((NamedSQLTemplate) sqlTemplate).getName();
		}
		return sqlTemplate.getTemplateSQL();
	}

	/**
	 * The open connection of this query; a new one, or the one bound to the active transaction of
	 * the persistence unit, when there is none.
	 */
	public Connection getConnection() throws SQLException {
		// A connection passed to the constructor may have been closed by its owner in the
		// meantime, in which case a new one is opened and kept.
		if (connection == null || connection.isClosed()) {
			connection = openConnection();
		}
		return connection;
	}

	private Connection openConnection() throws SQLException {
		EntityTransaction et = em.getEntityManagerFactory().getEntityTransaction();
		Transaction tx = null;
		// Only an active EntityTransactionImpl supplies a Transaction; in any other case the query
		// takes a plain connection from the data source.
		if (et instanceof EntityTransactionImpl && et.isActive()) {
			tx = ((EntityTransactionImpl) et).getInternalTransaction();
		}
		if (tx == null) {
			return em.getDataSource().getConnection();
		}
		// Statements inside one transaction share the connection registered for this unit and
		// transaction; a missing or closed one is replaced and registered so later queries in the
		// same transaction reuse it.
		Connection conn = TransactionConnectionManager.reuseTransactionConnection(em.getUnitName(), tx);
		if (conn == null || conn.isClosed()) {
			conn = em.getDataSource().getConnection();
			TransactionConnectionManager.addConnection2Tx(em.getUnitName(), conn, tx);
		}
		return conn;
	}

	/**
	 * Closes whatever connection the query holds, including one shared with the transaction or
	 * passed to the constructor, and forgets it so that the next getConnection opens or looks up
	 * another.
	 */
	public void closeConnection() throws SQLException {
		if (connection != null) {
			if (!connection.isClosed()) {
				connection.close();
			}
			connection = null;
		}
	}

	public List getResultList() {
		// Clearing result first keeps a value from an earlier execution from being taken as one
		// preset by beforeExecuteQuery.
		result = null;
		boolean success = false;
		try {
			em.beforeExecuteQuery(this);
			// Only when no callback has set a result is the database queried.
			if (result == null) {
				result = executeQuery();
			}
			success = true;
		} finally {
			// Runs even when the query throws, and then reports success as false.
			em.afterExecuteQuery(this, success);
		}
		return (List) result;
	}

	/**
	 * The first row, or null when there is none.
	 */
	public Object getSingleResult() {
		List list = getResultList();
		// Further rows are ignored, and no exception is thrown when there are several.
		return list.isEmpty() ? null : list.get(0);
	}

	public int executeUpdate() {
		result = null;
		boolean success = false;
		try {
			em.beforeExecuteUpdate(this);
			List<Object> values = new ArrayList<Object>();
			// buildSQL adds the values in the order their placeholders appear, and bind relies on
			// that order for the JDBC indexes.
			String sql = buildSQL(values);
			PreparedStatement ps = null;
			try {
				ps = getConnection().prepareStatement(sql);
				bind(ps, values);
				result = Integer.valueOf(ps.executeUpdate());
			} catch (SQLException e) {
				throw new PersistenceException("Execute update failed: " + sql, e);
			} finally {
				// Only the statement is closed; the connection stays open for later queries.
				close(null, ps);
			}
			success = true;
		} finally {
			em.afterExecuteUpdate(this, success);
		}
		return (Integer) result;
	}

	private List<Object> executeQuery() {
		ResultsetMapping mapping = null;
		String mappingName = sqlTemplate.getResultsetMapping();
		// An empty mapping name means no mapping; a name that is given must be registered, or the
		// query fails before any SQL runs.
		if (!"".equals(mappingName)) {
			mapping = QueryRepository.getInstance().getResultsetMapping(mappingName);
			if (mapping == null) {
				throw new ResultsetMappingNotFoundException("ResultsetMapping not found: " + mappingName);
			}
		}
		List<Object> values = new ArrayList<Object>();
		String sql = buildSQL(values);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConnection().prepareStatement(sql);
			// This driver-side row cap applies before the firstResult skipping, so with maxRows
			// 100 and firstResult 95 at most 5 rows are returned.
			int maxRows = em.getResultSetMaxRows();
			if (maxRows > 0) {
				ps.setMaxRows(maxRows);
			}
			bind(ps, values);
			rs = ps.executeQuery();
			JDBCMapper mapper = JDBCMapper.getJDBCMapper(getDatabaseProductName());
			ResultSetMetaData md = rs.getMetaData();
			// The labels are read once and used as the row keys for every row.
			String[] labels = new String[md.getColumnCount()];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = md.getColumnLabel(i + 1);
			}
			List<Object> list = new ArrayList<Object>();
			int row = 0;
			while (rs.next()) {
				// Paging scrolls the whole result: with firstResult 20 and maxResult 10, rows 1 to
				// 20 are read and dropped, rows 21 to 30 are kept, and reading stops at row 31.
				if (row++ < firstResult) {
					continue;
				}
				if (maxResult > 0 && list.size() >= maxResult) {
					break;
				}
				list.add(mapRow(rs, mapper, labels, mapping));
			}
			return list;
		} catch (SQLException e) {
			throw new PersistenceException("Execute query failed: " + sql, e);
		} finally {
			close(rs, ps);
		}
	}

	private Object mapRow(ResultSet rs, JDBCMapper mapper, String[] labels, ResultsetMapping mapping)
			throws SQLException {
		Class resultClass = sqlTemplate.getResultClass();
		// A scalar result reads only column 1 and ignores any other columns.
		if (mapping == null && resultClass != void.class && isScalar(resultClass)) {
			return mapper.getResultSetObject(rs, resultClass, 1);
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < labels.length; i++) {
			// Each value is read with the column class the template declares for its label; if two
			// columns share a label, the later one replaces the earlier one in the map.
			row.put(labels[i], mapper.getResultSetObject(rs, sqlTemplate.getColumnClass(labels[i]), i + 1));
		}
		if (mapping != null) {
			return mapRow(row, mapping);
		}
		// void.class stands for "no result class", which also yields a MappingEntity.
		if (resultClass == void.class || MappingEntity.class.equals(resultClass)) {
			return EntityFactory.newMappingEntity(row);
		}
		return newEntity(resultClass, row);
	}

	private Object mapRow(Map<String, Object> row, ResultsetMapping mapping) {
		List<Object> values = new ArrayList<Object>();
		for (EntityResultMapping entityResult : mapping.getEntityResults()) {
			Map<String, Object> fields = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : row.entrySet()) {
				// Every column is passed to every entity result, renamed to the field name that
				// the entity result gives for it.
				fields.put(entityResult.getFieldName(e.getKey()), e.getValue());
			}
			values.add(newEntity(entityResult.getEntityClass(), fields));
		}
		// Column results are looked up through a MappingEntity, so their names match the labels in
		// any case.
		MappingEntity columns = MappingEntity.newMappedEntity(row);
		for (String column : mapping.getColumnResults()) {
			values.add(columns.getColumnValue(column));
		}
		// For example, one entity result and two column results give an Object[3] of the entity
		// and the two values, while a single value is returned without an array.
		return values.size() == 1 ? values.get(0) : values.toArray();
	}

	private Object newEntity(Class entityClass, Map<String, Object> row) {
		// Entities with join columns become proxies that receive this query, so that their lazy
		// loads can go through it.
		if (EntityRepository.getInstance().getJoinColumnEntries(entityClass).isEmpty()) {
			return EntityFactory.newEntityObject(entityClass, row);
		}
		return EntityFactory.newProxyEntityObject(this, entityClass, row);
	}

	private static boolean isScalar(Class<?> clazz) {
		return clazz.isPrimitive() || Number.class.isAssignableFrom(clazz) || String.class.equals(clazz)
				|| Boolean.class.equals(clazz) || Character.class.equals(clazz)
				|| Date.class.isAssignableFrom(clazz) || byte[].class.equals(clazz);
	}

	private String getDatabaseProductName() {
		return em.getEntityManagerFactory().getDatabaseProductName();
	}

	/**
	 * Turns the template SQL into JDBC SQL, collecting the values of its placeholders in order.
	 */
	private String buildSQL(List<Object> values) {
		String productName = getDatabaseProductName();
		// A known product name selects the template SQL for that database.
		String template = productName == null ? sqlTemplate.getTemplateSQL() : sqlTemplate
				.getTemplateSQL(productName);
		StringBuilder sql = new StringBuilder(template.length());
		boolean quoted = false;
		int position = 0;
		int i = 0;
		while (i < template.length()) {
			char c = template.charAt(i);
			// Text between single quotes is copied unchanged, so ?, $ and # inside it are literal;
			// a doubled quote toggles twice and leaves the state as it was.
			if (c == '\'') {
				quoted = !quoted;
			}
			if (quoted) {
				sql.append(c);
				i++;
			} else if (c == '?') {
				int end = i + 1;
				while (end < template.length() && Character.isDigit(template.charAt(end))) {
					end++;
				}
				// "?3" binds positional parameter 3, while a bare "?" takes the next number from a
				// counter of bare marks only, so "? ?5 ?" binds parameters 1, 5 and 2.
				int index = end > i + 1 ? Integer.parseInt(template.substring(i + 1, end)) : ++position;
				values.add(parameters.get("?" + index));
				sql.append('?');
				i = end;
			} else if (c == '$' && i + 1 < template.length() && isNameStart(template.charAt(i + 1))) {
				int end = nameEnd(template, i + 1, true);
				values.add(resolveParameter(template.substring(i + 1, end)));
				sql.append('?');
				i = end;
			} else if (c == '#' && i + 1 < template.length() && isNameStart(template.charAt(i + 1))
					&& nameEnd(template, i + 1, false) < template.length()
					&& template.charAt(nameEnd(template, i + 1, false)) == '#') {
				int end = nameEnd(template, i + 1, false);
				appendList(sql, values, resolveParameter(template.substring(i + 1, end)));
				// Moves past the closing '#'.
				i = end + 1;
			} else {
				sql.append(c);
				i++;
			}
		}
		if (log.isDebugEnabled()) {
			// The debug log shows the bound values as well as the SQL.
			log.debug(new StringBuilder("SQL: ").append(sql).append(", values: ").append(values).toString());
		}
		return sql.toString();
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/**
	 * End of a name starting at begin; with dotted, ".prop" parts belong to it.
	 */
	private static int nameEnd(String sql, int begin, boolean dotted) {
		int end = begin;
		while (end < sql.length()) {
			char c = sql.charAt(end);
			if (isNamePart(c)) {
				end++;
			} else if (dotted && c == '.' && end + 1 < sql.length() && isNameStart(sql.charAt(end + 1))) {
				end++;
			} else {
				break;
			}
		}
		return end;
	}

	private static void appendList(StringBuilder sql, List<Object> values, Object value) {
		Collection<?> items;
		if (value instanceof Collection) {
			items = (Collection<?>) value;
		} else if (value instanceof Object[]) {
			items = Arrays.asList((Object[]) value);
		} else {
			// A single value, and also a primitive array (which is not an Object[]), is bound as a
			// one-item list; a null value becomes a list holding one null.
			items = Arrays.asList(value);
		}
		// An empty list still binds one NULL, so the IN list stays valid SQL and matches no row.
		if (items.isEmpty()) {
			items = Arrays.asList((Object) null);
		}
		String before = sql.toString().trim();
		// "IN (#IDS#)" already opens the parenthesis and becomes "IN (?, ?)", while "IN #IDS#" has
		// the parentheses added here.
		boolean enclosed = before.endsWith("(");
		if (!enclosed) {
			sql.append('(');
		}
		int n = 0;
		for (Object item : items) {
			sql.append(n++ > 0 ? ", ?" : "?");
			values.add(item);
		}
		if (!enclosed) {
			sql.append(')');
		}
	}

	/**
	 * "NAME" or "NAME.prop.prop": a parameter set under the whole name wins, else the properties
	 * are read from the parameter NAME.
	 */
	private Object resolveParameter(String name) {
		String key = name.toUpperCase();
		// A parameter set under the whole name takes precedence, e.g. setParameter("a.b", x) binds
		// x for $A.B without reading A.
		if (parameters.containsKey(key) || name.indexOf('.') == -1) {
			return parameters.get(key);
		}
		String[] path = name.split("\\.");
		Object value = parameters.get(path[0].toUpperCase());
		// A null at any step stops the walk, and the placeholder binds NULL.
		for (int i = 1; i < path.length && value != null; i++) {
			if (value instanceof MappingEntity) {
				value = ((MappingEntity) value).getColumnValue(path[i]);
			} else if (value instanceof Map) {
				// Map keys are matched exactly, unlike MappingEntity columns and parameter names.
				value = ((Map) value).get(path[i]);
			} else {
				value = ClassUtils.getFieldValue(value, path[i]);
			}
		}
		return value;
	}

	private void bind(PreparedStatement ps, List<Object> values) throws SQLException {
		JDBCMapper mapper = JDBCMapper.getJDBCMapper(getDatabaseProductName());
		for (int i = 0; i < values.size(); i++) {
			// JDBC parameter indexes start at 1.
			mapper.setPreparedStatementObject(ps, i + 1, values.get(i));
		}
	}

	private static void close(ResultSet rs, PreparedStatement ps) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			log.warn("Close ResultSet failed.", e);
		}
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			log.warn("Close PreparedStatement failed.", e);
		}
	}

	private static Object temporal(Date value, TemporalType temporalType) {
		if (value == null) {
			return null;
		}
		// Any other temporal type, including null, gives a Timestamp.
		if (temporalType == TemporalType.DATE) {
			return new java.sql.Date(value.getTime());
		} else if (temporalType == TemporalType.TIME) {
			return new java.sql.Time(value.getTime());
		}
		return new java.sql.Timestamp(value.getTime());
	}

	/**
	 * Zero or a negative value means no limit.
	 */
	public SQLQuery setMaxResults(int maxResult) {
		this.maxResult = maxResult;
		return this;
	}

	public SQLQuery setFirstResult(int startPosition) {
		this.firstResult = startPosition;
		return this;
	}

	public SQLQuery setHint(String hintName, Object value) {
		hints.put(hintName, value);
		return this;
	}

	public SQLQuery setParameter(String name, Object value) {
		// Names are stored upper-cased, so $name in the template matches regardless of case.
		parameters.put(name.toUpperCase(), value);
		return this;
	}

	public SQLQuery setParameter(String name, Date value, TemporalType temporalType) {
		return setParameter(name, temporal(value, temporalType));
	}

	public SQLQuery setParameter(String name, Calendar value, TemporalType temporalType) {
		return setParameter(name, temporal(value == null ? null : value.getTime(), temporalType));
	}

	public SQLQuery setParameter(int position, Object value) {
		parameters.put("?" + position, value);
		return this;
	}

	public SQLQuery setParameter(int position, Date value, TemporalType temporalType) {
		return setParameter(position, temporal(value, temporalType));
	}

	public SQLQuery setParameter(int position, Calendar value, TemporalType temporalType) {
		return setParameter(position, temporal(value == null ? null : value.getTime(), temporalType));
	}

	public SQLQuery setFlushMode(FlushModeType flushMode) {
		return this;
	}
}
