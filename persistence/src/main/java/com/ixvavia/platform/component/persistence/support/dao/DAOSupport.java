/*
 * Generic data-access base class; a subclass supplies the EntityManager, and most methods cast it
 * to EntityManagerExt and their queries to SQLQuery or QueryExt. Insert, update and delete build
 * generated templates for the entity's class and bind either the whole entity or only its primary
 * key. Entity and criteria lookups build a DynamicQuerySQLTemplate and copy its collected
 * parameters onto a new SQLQuery. Every paged method follows one order: bind parameters, run a
 * count query only when the page asks for one and has no total yet, call checkPagination, then
 * page either by rewriting the SQL through NativeHelper or with first-result and max-results.
 * Named paged queries reuse the unnamed path, fed with the named query's SQL, mapping and result
 * class.
 */
package com.ixvavia.platform.component.persistence.support.dao;

import com.ixvavia.platform.component.persistence.EntityHelper;
import com.ixvavia.platform.component.persistence.EntityManagerExt;
import com.ixvavia.platform.component.persistence.mapping.ColumnMetadata;
import com.ixvavia.platform.component.persistence.mapping.EntityFactory;
import com.ixvavia.platform.component.persistence.mapping.EntityMetadata;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.mapping.JoinColumnMetadata;
import com.ixvavia.platform.component.persistence.query.DynamicQuerySQLTemplate;
import com.ixvavia.platform.component.persistence.query.GeneratedNamedSQLTemplate;
import com.ixvavia.platform.component.persistence.query.Page;
import com.ixvavia.platform.component.persistence.query.QueryExt;
import com.ixvavia.platform.component.persistence.query.SQLQuery;
import com.ixvavia.platform.component.persistence.query.condition.CriteriaQuery;
import com.ixvavia.platform.component.persistence.support.sqlgen.SQLGenerator;
import com.ixvavia.platform.component.persistence.utils.PrimaryKeyUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * 用于提供EntityManager的增删改查的基本功能，包括命名查询、非命名查询、插入、删除、修改、动态查询、静态查询等
 * 
 * @param <T>
 */
public abstract class DAOSupport<T> {

	/**
	 * Implementations must return an EntityManagerExt, because most methods here cast to it, and
	 * the page methods also cast its queries to SQLQuery.
	 */
	protected abstract EntityManager getEntityManager();

	public T newEntityObject(final Class<T> entityClass) {
		// Delegates with an empty map, so EntityFactory sets no properties on the new entity.
		return newEntityObject(entityClass, new HashMap<String, Object>());
	}

	/**
	 * 根据属性Map创建实体对象
	 * @param entityClass 实体类
	 * @param dataMap 实体属性 map
	 * @return 实体对象
	 */
	public T newEntityObject(final Class<T> entityClass, final Map<String, Object> dataMap) {
		return EntityFactory.<T> newEntityObject(entityClass, dataMap);
	}

	/**
	 * 创建一个命名sql的查询对象
	 * 
	 * @param nativeQueryName
	 * @return
	 */
	public QueryExt createNamedNativeQuery(final String nativeQueryName) {
		// The returned query is cast to QueryExt, so the EntityManager must create QueryExt
		// instances for named queries.
		return (QueryExt) this.getEntityManager().createNamedQuery(nativeQueryName);
	}

	/**
	 * 创建一个未命名的查询对象
	 * 
	 * @param sql
	 *            查询SQL
	 * @param resultClass
	 *            查询结果类
	 * @return
	 */
	public QueryExt createUnnamedNativeQuery(final String sql,
			final Class<?> resultClass) {
		// The temporary name is the result class name, "_" and the SQL, e.g. com.x.User_SELECT *
		// FROM USER, so the same SQL with the same class always gives the same name.
		final String tempName = new StringBuilder(resultClass.getName())
				.append("_").append(sql).toString();
		return ((EntityManagerExt) this.getEntityManager())
				.createTempNamedNativeQuery(tempName, sql, resultClass, "",
						null);
	}

	public QueryExt createUnnamedNativeQuery(final String sql,
			final Class<?> resultClass, final String cacheName) {
		final String tempName = new StringBuilder(resultClass.getName())
				.append("_").append(sql).toString();
		return ((EntityManagerExt) this.getEntityManager())
				.createTempNamedNativeQuery(tempName, sql, resultClass, "",
						cacheName);
	}

	public QueryExt createUnnamedNativeQuery(final String sql,
			final String resultsetMapping, final String cacheName) {
		// void.class as result class makes the result-set mapping drive column types, matching
		// SQLTemplate.getColumnClass, which skips entity metadata for void.
		final String tempName = new StringBuilder(void.class.getName())
				.append("_").append(sql).toString();
		return ((EntityManagerExt) this.getEntityManager())
				.createTempNamedNativeQuery(tempName, sql, void.class,
						resultsetMapping, cacheName);
	}

	/**
	 * 执行命名的sql查询操作(sql查询操作包含查询语句及update/delete语句)。 该调用方法为带参数调用
	 * 
	 * @param namedQuery
	 *            命名查询名称
	 * @param paramMap
	 *            查询条件
	 * @return 执行结果
	 */
	public List<T> executeNamedNativeQuery(final String namedQuery,
			final Map<String, ?> paramMap) {
		// Passes 0 as both start position and max results, unlike executeNativeQuery, which passes
		// 0 and Integer.MAX_VALUE.
		return this.executeNamedNativeQuery(namedQuery, paramMap, 0, 0);
	}


	/**
	 * 插入一个Entity对象
	 * 
	 * @param entity
	 */
	public void insert(final T entity) {
		// 生成插入SQL
		final Class<?> entityClass = EntityHelper.getEntityClass(entity);
		// The key is generated before the insert query is built, so the bound entity already
		// carries its primary key.
		PrimaryKeyUtils.generatePrimaryKey(entity);
		final Query query = new SQLQuery((EntityManagerExt) this.getEntityManager(),
				GeneratedNamedSQLTemplate.createInsertNamedSQLTemplate(entityClass));
		// The whole entity is bound as one parameter named after its table, not column by column.
		query.setParameter(SQLGenerator
				.getTableName(entityClass), entity).executeUpdate();
	}

	/**
	 * 更新一个Entity对象，属性值为空则不更新同名属性
	 * @param entity 新的实体对象
	 */
	public void update(final T entity) {
		this.update(entity, false);
	}

	/**
	 * 更新一个Entity对象，属性值为空则不更新同名属性
	 * @param entity 新的实体对象
	 * @param updateJoinColumn   是否同时更新关联列，集合及一对一关联除外
	 */
	public void update(final T entity, final boolean updateJoinColumn) {
		// 生成更新SQL
		final Class<?> entityClass = EntityHelper.getEntityClass(entity);
		// The update first reloads the stored row: an entity holding only the primary key is
		// created and refreshed. The argument's primary key must therefore be set.
		EntityMetadata entityMetadata = EntityRepository.getInstance().getEntityMetadata(entityClass);
		ColumnMetadata pkColumnMetadata = entityMetadata.getPKColumnMetadata();
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.put(pkColumnMetadata.getName(), pkColumnMetadata.getFieldValue(entity));
		//查询旧数据
		T oldEntity = EntityFactory.newEntityObject((Class<T>) entityClass, keyMap);
		this.getEntityManager().refresh(oldEntity);
		//获取字段Map
		Collection<ColumnMetadata> columnMetadatas = entityMetadata.getColumnMetadatas();
		// Merge rule: each non-null value from the argument overwrites the stored value, and a
		// null keeps it, so this method cannot set a column to null. E.g. stored name B and age 5,
		// argument name A and age null: the row gets name A and age 5.
		for(ColumnMetadata columnMetadata:columnMetadatas){
			// With updateJoinColumn true, only single-valued join columns that are not one-to-one
			// are copied. With it false, join columns take the else branch like plain columns, and
			// the template built with the same flag decides what reaches the SQL.
			if(columnMetadata instanceof JoinColumnMetadata && updateJoinColumn) {
				if(!((JoinColumnMetadata) columnMetadata).isToMany() && ! ((JoinColumnMetadata) columnMetadata).isOneToOne()){
					Object value =  columnMetadata.getFieldValue(entity);
					if(value!=null){
						columnMetadata.setFieldValue(oldEntity, value);		
					}		
				}
			} else {
				Object value =  columnMetadata.getFieldValue(entity);
				if(value!=null){
					columnMetadata.setFieldValue(oldEntity, value);		
				}
			}	
		}
		
		final Query query = new SQLQuery(
				(EntityManagerExt) this.getEntityManager(),
				GeneratedNamedSQLTemplate.createUpdateNamedSQLTemplate(
						entityClass, updateJoinColumn));
		// The merged oldEntity is bound, not the argument, so unchanged columns are written back
		// with their stored values.
		query.setParameter(SQLGenerator.getTableName(entityClass), oldEntity)
				.executeUpdate();

	}

	/**
	 * 删除一个元素对象
	 * 
	 * @param entity
	 */
	public void delete(final T entity) {
		// 生成删除SQL
		final Class<?> entityClass = EntityHelper.getEntityClass(entity);
		// Only the primary-key value is bound, under the key column's name; other fields of the
		// argument are ignored.
		final Query query = new SQLQuery(
				(EntityManagerExt) this.getEntityManager(),
				GeneratedNamedSQLTemplate
						.createDeleteNamedSQLTemplate(entityClass));
		// 设置参数
		final EntityMetadata entityMetadata = EntityRepository.getInstance()
				.getEntityMetadata(entityClass);
		final ColumnMetadata pkColumnMetadata = entityMetadata
				.getPKColumnMetadata();
		final Object value = pkColumnMetadata.getFieldValue(entity);
		query.setParameter(pkColumnMetadata.getName(), value).executeUpdate();
	}

	/**
	 * 创建查询
	 * 
	 * @param entity
	 *            Entity实例，返回结果类型由他指定
	 * @return
	 */
	public QueryExt createEntitiesQuery(final T entity) {
		// 创建动态查询SQL
		final DynamicQuerySQLTemplate selectTemplate = DynamicQuerySQLTemplate
				.createDynamicEntitySQLTemplate(entity);
		// The template collects its own parameters while building the SQL; they are copied onto
		// the query one by one, and null means there is nothing to bind.
		final Query selectQuery = new SQLQuery(
				(EntityManagerExt) this.getEntityManager(), selectTemplate);
		// 设置查询参数
		final Map<String, Object> params = selectTemplate.getAllParameters();
		if (params != null) {
			for (final Entry<String, ?> entry : params.entrySet()) {
				selectQuery.setParameter(entry.getKey(), entry.getValue());
			}
		}
		return (QueryExt) selectQuery;
	}

	/**
	 * 构造动态查询，从某个类中查询
	 * 
	 * @param criteria
	 *            动态查询参数
	 * @return
	 */
	public QueryExt createCriteriaQuery(final CriteriaQuery criteria) {
		// 创建动态查询SQL
		final DynamicQuerySQLTemplate selectTemplate = DynamicQuerySQLTemplate
				.createDynamicEntitySQLTemplate(criteria);
		final Query selectQuery = new SQLQuery(
				(EntityManagerExt) this.getEntityManager(), selectTemplate);
		// 设置查询参数
		final Map<String, Object> params = selectTemplate.getAllParameters();
		if (params != null) {
			for (final Entry<String, ?> entry : params.entrySet()) {
				selectQuery.setParameter(entry.getKey(), entry.getValue());
			}
		}
		return (QueryExt) selectQuery;
	}

	/**
	 * 执行分页查询
	 * 
	 * @param entity
	 *            Entity实例，返回结果类型由他指定
	 * @param page
	 * @return
	 */
	public List<T> executeEntitiesPageQuery(final T entity, final Page page) {
		// 创建动态查询SQL
		final DynamicQuerySQLTemplate selectTemplate = DynamicQuerySQLTemplate
				.createDynamicEntitySQLTemplate(entity);
		Query selectQuery = new SQLQuery(
				(EntityManagerExt) this.getEntityManager(), selectTemplate);
		// 设置查询参数
		final Map<String, Object> params = selectTemplate.getAllParameters();
		if (params != null) {
			for (final Entry<String, ?> entry : params.entrySet()) {
				selectQuery.setParameter(entry.getKey(), entry.getValue());
			}
		}
		// 创建计数查询算法
		final DynamicQuerySQLTemplate countTemplate = DynamicQuerySQLTemplate
				.createCountNamedSQLTemplate(selectTemplate);
		// Counting runs only when the page requests it and holds no positive total. E.g. a total
		// of 0 triggers a count, while 57 from an earlier call is reused without a query.
		if (page.isCount() && page.getTotalCount() <= 0) {
			final Query countQuery = new SQLQuery(
					(EntityManagerExt) this.getEntityManager(), countTemplate);
			if (params != null) {
				for (final Entry<String, ?> entry : params.entrySet()) {
					countQuery.setParameter(entry.getKey(), entry.getValue());
				}
			}
			// The cast assumes the count query returns an Integer.
			final Integer totalCount = (Integer) countQuery.getSingleResult();
			page.setTotalCount(totalCount);
		}
		// 检查分页对象
		page.checkPagination();
		// 判断是否使用本地方言分页
		final boolean isNativePaging = ((EntityManagerExt) this
				.getEntityManager()).isNativePaging();
		// Native paging rewrites the SQL for the database product and sets it on the same template
		// the query was created from. NativeHelper then applies the page and may hand back a
		// different query object. The count has already run, so it used the unpaged SQL.
		if (isNativePaging) {
			// 使用本地方言分页
			final String databaseProductName = ((EntityManagerExt) this
					.getEntityManager()).getEntityManagerFactory()
					.getDatabaseProductName();
			final String sql = NativeHelper.findNativeSQL(selectTemplate
					.getTemplateSQL(), databaseProductName);
			selectTemplate.setSQLTemplate(sql);
			selectQuery = NativeHelper.setNativeSelectQueryParameter(
					selectQuery, page);
		} else {
			// 使用内部方言分页
			selectQuery.setFirstResult(page.getBeginPage());
			// Otherwise paging uses the standard Query limits, taking the page's begin position as
			// the first result.
			selectQuery.setMaxResults(page.getPageSize());
		}
		return selectQuery.getResultList();
	}

	/**
	 * 执行动态查询的分页查询
	 * 
	 * @param criteria
	 *            动态查询参数
	 * @param page
	 *            分页对象
	 * @return
	 */
	public List<T> executeCriteriaPageQuery(final CriteriaQuery criteria,
			final Page page) {
		// 创建动态查询SQL
		final DynamicQuerySQLTemplate selectTemplate = DynamicQuerySQLTemplate
				.createDynamicEntitySQLTemplate(criteria);
		// Same bind, count, check and page sequence as executeEntitiesPageQuery, but the template
		// is built from the criteria instead of from an entity.
		Query selectQuery = new SQLQuery(
				(EntityManagerExt) this.getEntityManager(), selectTemplate);
		// 设置查询参数
		final Map<String, Object> params = selectTemplate.getAllParameters();
		if (params != null) {
			for (final Entry<String, ?> entry : params.entrySet()) {
				selectQuery.setParameter(entry.getKey(), entry.getValue());
			}
		}
		// 创建计数查询算法
		final DynamicQuerySQLTemplate countTemplate = DynamicQuerySQLTemplate
				.createCountNamedSQLTemplate(selectTemplate);
		if (page.isCount() && page.getTotalCount() <= 0) {
			final Query countQuery = new SQLQuery(
					(EntityManagerExt) this.getEntityManager(), countTemplate);
			if (params != null) {
				for (final Entry<String, ?> entry : params.entrySet()) {
					countQuery.setParameter(entry.getKey(), entry.getValue());
				}
			}
			final Integer totalCount = (Integer) countQuery.getSingleResult();
			page.setTotalCount(totalCount);
		}
		// 检查分页对象
		page.checkPagination();
		// 判断是否使用本地方言分页
		final boolean isNativePaging = ((EntityManagerExt) this
				.getEntityManager()).isNativePaging();
		if (isNativePaging) {
			// 使用本地方言分页
			final String databaseProductName = ((EntityManagerExt) this
					.getEntityManager()).getEntityManagerFactory()
					.getDatabaseProductName();
			final String sql = NativeHelper.findNativeSQL(selectTemplate
					.getTemplateSQL(), databaseProductName);
			selectTemplate.setSQLTemplate(sql);
			selectQuery = NativeHelper.setNativeSelectQueryParameter(
					selectQuery, page);
		} else {
			// 使用内部方言分页
			selectQuery.setFirstResult(page.getBeginPage());
			selectQuery.setMaxResults(page.getPageSize());
		}
		return selectQuery.getResultList();
	}

	/**
	 * 执行命名原生查询本地结果分页查询
	 * 
	 * @param nativeQueryName
	 *            命名本地查询名称
	 * @param entity
	 *            查询返回结果指定的实体
	 * @param page
	 *            分页对象
	 * @return
	 */
	public List<T> executeNamedNativePageQuery(final String nativeQueryName,
			final T entity, final Page page) {
		// The named query must be an SQLQuery. Its template's SQL, mapping and result class are
		// passed to the unnamed paged path, with the entity handed on to the dynamic template.
		final SQLQuery query = (SQLQuery) this.getEntityManager()
				.createNamedQuery(nativeQueryName);
		final String sql = query.getSQLTemplate().getTemplateSQL();
		return this.executeUnnamedNativePageQuery(sql, query.getSQLTemplate()
				.getResultsetMapping(), query.getSQLTemplate().getResultClass(),
				entity, page);
	}

	/**
	 * 执行命名原生查询本地结果分页查询
	 * 
	 * @param nativeQueryName
	 *            命名本地查询名称
	 * @param paramMap
	 *            查询参数
	 * @param entity
	 *            查询返回结果指定的实体
	 * @param page
	 *            分页对象
	 * @return
	 */
	public List<T> executeNamedNativePageQuery(final String nativeQueryName,
			final Map<String, ?> paramMap, final T entity, final Page page) {
		// Like the overload above, but the caller's paramMap is also bound, on both the select and
		// the count query.
		final SQLQuery query = (SQLQuery) this.getEntityManager()
				.createNamedQuery(nativeQueryName);
		final String sql = query.getSQLTemplate().getTemplateSQL();
		return this.executeUnnamedNativePageQuery(sql, query.getSQLTemplate()
				.getResultsetMapping(), query.getSQLTemplate().getResultClass(),
				paramMap, entity, page);
	}

	/**
	 * 执行原生查询本地结果分页查询
	 * 
	 * @param sql
	 *            查询SQL
	 * @param entity
	 *            查询返回结果指定的实体
	 * @param page
	 *            分页对象
	 * @return
	 */
	public List<T> executeUnnamedNativePageQuery(final String sql,
			final T entity, final Page page) {
		final Class<?> entityClass = EntityHelper.getEntityClass(entity);
		// Uses no mapping ("") and the entity's own class as result class.
		return this.executeUnnamedNativePageQuery(sql, "", entityClass, entity,
				page);
	}

	/**
	 * 执行原生查询本地结果分页查询
	 * 
	 * @param sql
	 *            查询SQL
	 * @param resultsetMapping
	 *            查询结果映射名称
	 * @param resultClass
	 *            查询结果类
	 * @param entity
	 *            对象实例
	 * @param page
	 *            分页对象
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<T> executeUnnamedNativePageQuery(final String sql,
			final String resultsetMapping, final Class<?> resultClass,
			final T entity, final Page page) {
		// A null paramMap means only the template's own parameters get bound.
		return this.executeUnnamedNativePageQuery(sql, resultsetMapping,
				resultClass, null, entity, page);

	}

	/**
	 * 执行原生查询本地结果分页查询
	 * 
	 * @param sql
	 *            SQL语句
	 * @param resultsetMapping
	 *            resultsetMapping
	 * @param resultClass
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<T> executeUnnamedNativePageQuery(final String sql,
			final String resultsetMapping, final Class<?> resultClass,
			final Map<String, ?> paramMap, final T entity, final Page page) {
		// 创建分页查询
		final SQLQuery query = this.createUnnamedNativePageQuery(sql,
				resultsetMapping, resultClass, paramMap, entity, page);
		// Unchecked cast: the rows are whatever type the template's result class or mapping
		// produces.
		return (List<T>) query.getResultList();
	}

	/**
	 * 创建一个原生分页查询
	 * 
	 * @param sql
	 *            查询SQL
	 * @param resultsetMapping
	 *            resultsetMapping
	 * @param resultClass
	 *            返回实体类
	 * @param entity
	 *            参数指定的实体对象
	 * @param page
	 *            分页对象
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private SQLQuery createUnnamedNativePageQuery(String sql,
			final String resultsetMapping, final Class<?> resultClass,
			final Map<String, ?> paramMap, final T entity, final Page page) {
		SQLQuery selectQuery;
		// 创建动态查询SQL
		DynamicQuerySQLTemplate selectTemplate = DynamicQuerySQLTemplate.createDynamicNativeSQLTemplate(
				sql, resultsetMapping, entity, resultClass);

		selectQuery = new SQLQuery((EntityManagerExt) this.getEntityManager(),
				selectTemplate);
		// The caller's parameters are bound first and the template's second, so on a shared name
		// the template's value is set last.
		if (paramMap != null) {
			for (final Entry<String, ?> entry : paramMap.entrySet()) {
				selectQuery.setParameter(entry.getKey(), entry.getValue());
			}
		}
		// 设置查询参数
		final Map<String, Object> params = selectTemplate.getAllParameters();

		if (params != null) {
			for (final Entry<String, ?> entry : params.entrySet()) {
				selectQuery.setParameter(entry.getKey(), entry.getValue());
			}

		}
		// 创建计数查询算法
		final DynamicQuerySQLTemplate countTemplate = DynamicQuerySQLTemplate
				.createCountNamedSQLTemplate(selectTemplate);
		// The count query receives both parameter maps in the same order as the select query.
		if (page.isCount() && page.getTotalCount() <= 0) {
			final SQLQuery countQuery = new SQLQuery(
					(EntityManagerExt) this.getEntityManager(), countTemplate);
			if (paramMap != null) {
				for (final Entry<String, ?> entry : paramMap.entrySet()) {
					countQuery.setParameter(entry.getKey(), entry.getValue());
				}
			}
			if (params != null) {
				for (final Entry<String, ?> entry : params.entrySet()) {
					countQuery.setParameter(entry.getKey(), entry.getValue());
				}
			}
			final Integer totalCount = (Integer) countQuery.getSingleResult();
			page.setTotalCount(totalCount);
		}
		// 检查分页对象
		page.checkPagination();
		// 判断是否使用本地方言分页
		final boolean isNativePaging = ((EntityManagerExt) this
				.getEntityManager()).isNativePaging();
		if (isNativePaging) {
			// 使用本地方言分页
			final String databaseProductName = ((EntityManagerExt) this
					.getEntityManager()).getEntityManagerFactory()
					.getDatabaseProductName();
			sql = NativeHelper.findNativeSQL(selectTemplate.getTemplateSQL(),
					databaseProductName);
			selectTemplate.setSQLTemplate(sql);
			// The cast requires NativeHelper to return an SQLQuery, since this method's return
			// type is SQLQuery.
			selectQuery = (SQLQuery) NativeHelper.setNativeSelectQueryParameter(
					selectQuery, page);
		} else {
			// 使用内部方言分页
			selectQuery.setFirstResult(page.getBeginPage());
			selectQuery.setMaxResults(page.getPageSize());

		}
		return selectQuery;
	}

	public List<T> executeNamedNativeQuery(final String namedQuery,
			final Map<String, ?> paramMap, final int startPosition,
			final int maxResult) {
		final Query query = this.createNamedNativeQuery(namedQuery);
		if (paramMap != null) {
			for (final Entry<String, ?> entry : paramMap.entrySet()) {
				query.setParameter(entry.getKey(), entry.getValue());
			}
		}
		// Start position and max results are passed through unchanged.
		query.setFirstResult(startPosition);
		query.setMaxResults(maxResult);
		return query.getResultList();
	}

	public int executeNamedNativeUpdateQuery(final String namedQuery,
			final Map<String, ?> paramMap) {
		final Query query = this.createNamedNativeQuery(namedQuery);
		if (paramMap != null) {
			for (final Entry<String, ?> entry : paramMap.entrySet()) {
				query.setParameter(entry.getKey(), entry.getValue());
			}
		}
		return query.executeUpdate();
	}

	public List<T> executeNativeQuery(final Query query,
			final Map<String, ?> paramMap) {
		// Starts at 0 with Integer.MAX_VALUE as max results, so this overload sets no practical
		// row limit itself.
		return executeNativeQuery(query, paramMap, 0, Integer.MAX_VALUE);
	}

	/**
	 * Binds the parameters and returns the single result; what happens with no rows or several
	 * rows is up to the Query implementation.
	 */
	public Object executeNativeQuerySingleResult(final Query query,
			final Map<String, ?> paramMap) {
		if (paramMap != null) {
			for (final Entry<String, ?> entry : paramMap.entrySet()) {
				query.setParameter(entry.getKey(), entry.getValue());
			}
		}
		return query.getSingleResult();
	}

	@SuppressWarnings("unchecked")
	public List<T> executeNativeQuery(final Query query,
			final Map<String, ?> paramMap, final int startPosition,
			final int maxResult) {
		if (paramMap != null) {
			for (final Entry<String, ?> entry : paramMap.entrySet()) {
				query.setParameter(entry.getKey(), entry.getValue());
			}
		}
		query.setFirstResult(startPosition);
		query.setMaxResults(maxResult);
		return query.getResultList();
	}

	public int executeNativeUpdateQuery(final Query query,
			final Map<String, ?> paramMap) {
		if (paramMap != null) {
			for (final Entry<String, ?> entry : paramMap.entrySet()) {
				query.setParameter(entry.getKey(), entry.getValue());
			}
		}
		return query.executeUpdate();
	}

	/**
	 * 查询一个类的所有元素
	 * 
	 * @param entityClass
	 *            元素类型
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<T> findAll(Class<T> entityClass) {
		// SQLGenerator builds the select-all SQL, which runs through the unnamed query path with
		// entityClass as result class.
		final String sql = SQLGenerator.buildSelectAllSQL(entityClass);
		return (List<T>) this.createUnnamedNativeQuery(sql, entityClass).getResultList();
	}
	
	/**
	 * This method's own type parameter T hides the class's T, so any entity type can be passed.
	 * The entity's primary key must be set, because only that value is handed to
	 * EntityManager.find.
	 */
	public <T> T find(T entity){
		Class<?> entityClass = EntityHelper.getEntityClass(entity);
		ColumnMetadata columnMetadata = EntityRepository.getInstance().getPKColumnMetadata(entityClass);
		Object value = columnMetadata.getFieldValue(entity);
		return (T) (this.getEntityManager().find(entityClass, value));
	}	
}
