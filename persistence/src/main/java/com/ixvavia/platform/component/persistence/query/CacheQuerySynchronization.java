/*
 * A query lifecycle hook that serves reads from a per-template cache, fills it, and empties caches
 * after writes. Before a query runs, it builds a key from the template SQL, the parameters and the
 * paging window, and on a hit it presets the query's result. After a successful query, it stores
 * the result or evicts the key. Each hook asks the query's CacheFactory for the cache anew, so the
 * class keeps no cache state of its own.
 */
package com.ixvavia.platform.component.persistence.query;

import com.ixvavia.platform.component.persistence.cache.Cache;
import com.ixvavia.platform.component.persistence.cache.CacheFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存在执行查询成功之后，如果查询结果有效，则缓存结果；在执行更新成功之后，清空对应缓存和默认缓存
 * 
 */
public class CacheQuerySynchronization implements QuerySynchronization {

	static Logger logger = LoggerFactory
			.getLogger(CacheQuerySynchronization.class);

	/**
	 * Only queries built from a NamedSQLTemplate are cached, under that template's cache name; for
	 * any other template, or a unit without a cache, this returns null and all caching is skipped.
	 */
	private Cache getCache(SQLQuery query) {
		SQLTemplate sqlTemplate = query.getSQLTemplate();
		if (sqlTemplate instanceof NamedSQLTemplate && query.getCacheFactory() != null) {
			String cacheName = ((NamedSQLTemplate) sqlTemplate).getCacheName();
			CacheFactory cacheFactory = query.getCacheFactory();
			return cacheFactory.newCache(cacheName);
		}   
		return null;
	}

	public void beforeExecuteQuery(SQLQuery query) {
		Cache cache = getCache(query);
		if (cache != null) {
			CacheKey key =  CacheKey.newCacheKey(query);
			if (cache.contains(key)) {
				// A hit only presets the result; if the query then succeeds, afterExecuteQuery
				// writes the same value back under the same key.
				query.setResult(cache.get(key));
			}
		}
	}

	public void beforeExecuteUpdate(SQLQuery query) {

	}

	public void afterExecuteQuery(SQLQuery query, boolean success) {
		if (!success) {
			return;
		}

		Cache cache = getCache(query);
		if (cache != null) {
			Object result = query.getResult();
			CacheKey key = CacheKey.newCacheKey(query);
			// A null result evicts any earlier entry instead of caching null, so the next lookup
			// misses.
			if (result == null) {
				cache.remove(key);
			} else if (!(result instanceof Serializable)) {
				logger.warn(new StringBuilder("Store cache failed, result is not Serializable! ").append(result).toString());
				cache.remove(key);
			} else {
				cache.put(key, (Serializable) result);
			}
		}
	}

	public void afterExecuteUpdate(SQLQuery query, boolean success) {
		if (!success) {
			return;
		}

		// A successful update empties the query's own named cache, if any, and, when the unit has a
		// cache, DEFAULT_CACHE as well, even for templates that are not named.
		Cache cache = getCache(query);
		if (cache != null) {
			cache.clear();
		}

		CacheFactory cacheFactory = query.getCacheFactory();
		if (cacheFactory != null) {
			cacheFactory.newCache(SQLTemplate.DEFAULT_CACHE_NAME).clear();
		}
	}

	/**
	 * Identifies a cached result by the template SQL text (held in templateName), a copy of the
	 * parameters, and the first-result and max-result paging values.
	 */
	static class CacheKey implements Serializable {
		private String templateName;
		private Map<String, Object> parameterMap = new HashMap<String, Object>();
		private int startPosition = 0;
		private int maxResult = Integer.MAX_VALUE;

		static CacheKey newCacheKey(SQLQuery query) {
			return new CacheKey(query.getSQLTemplate().getTemplateSQL(),
					query.getParameterMap(), query.getFirstResult(),
					query.getMaxResult());
		}

		private CacheKey(String templateName, Map<String, Object> parameterMap,
				int startPosition, int maxResult) {
			super();
			this.templateName = templateName;
			// putAll copies the entries, so later changes to the query's map don't alter a stored
			// key; a null map would throw NullPointerException.
			this.parameterMap.putAll(parameterMap);
			this.startPosition = startPosition;
			this.maxResult = maxResult;
		}

		/**
		 * The text shows only the template and the parameters, so keys for different pages print
		 * the same.
		 */
		public String toString() {
			return new StringBuilder(String.valueOf(templateName)).append(", ParameterMap")
					.append(parameterMap.toString()).toString();
		}

		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			CacheKey cacheKey = (CacheKey) o;

			// templateName must be non-null here and in hashCode, or a NullPointerException is
			// thrown.
			return templateName.equals(cacheKey.templateName)
					&& startPosition == cacheKey.startPosition
					&& maxResult == cacheKey.maxResult
					&& parameterMap.equals(cacheKey.parameterMap);
		}

		public int hashCode() {
			int result = templateName.hashCode();
			// The paging fields are left out of the hash, so first 0/max 10 and first 10/max 10 of
			// one query share a hash code, but equals still tells them apart.
			result = 31 * result + parameterMap.hashCode();
			return result;
		}
	}
}
