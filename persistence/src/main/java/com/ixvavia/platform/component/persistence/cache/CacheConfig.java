/*
 * Builds cache settings from Properties. newCacheConfig picks a subclass from the cache.type
 * property, then records the name and the properties. equals and hashCode use only name and type,
 * which lets CacheFactory use configs as map keys. TTL and idle time default to 0, meaning no
 * expiry and no sweeping. Cluster settings for ClusterProperty are read from protected fields that
 * only subclasses can assign.
 */
package com.ixvavia.platform.component.persistence.cache;

import com.ixvavia.platform.component.cluster.ClusterProperty;
import com.ixvavia.platform.component.persistence.cache.local.LocalCacheConfig;
import com.ixvavia.platform.component.persistence.cache.memcached.LocalizedMemcachedCacheConfig;
import com.ixvavia.platform.component.persistence.cache.memcached.MemcachedCacheConfig;
import com.ixvavia.platform.component.persistence.parser.PersistenceXMLParserException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheConfig implements ClusterProperty {

	protected static Logger log = LoggerFactory.getLogger(CacheConfig.class);

	/**
	 * Kept as passed in; getPersistenceUnitProperties returns a shallow clone, so callers cannot
	 * change this table.
	 */
	private Properties props;

	public static final String DEFAULT_CONFIG_NAME = "_default_config";

	public static enum CACHE_TYPE {
		LOCAL, MEMCACHED, MEMCACHED_LOCAL
	};

	public static enum EVICT_ALGORITHM {
		LRU, LFU, FIFO
	};

	protected CACHE_TYPE type = CACHE_TYPE.LOCAL;

	protected String clusterMode;

	protected String clusterName;

	protected Boolean isClustered;

	/**
	 * name and props are private and are assigned only after the subclass constructor returns, so
	 * subclass constructors see only the props argument, and name is still null at that point.
	 */
	public static CacheConfig newCacheConfig(String name, Properties props) {
		CacheConfig cacheConfig = createCacheConfig(props);

		cacheConfig.name = name;

		cacheConfig.props = props;

		return cacheConfig;
	}

	private static CacheConfig createCacheConfig(Properties props) {
		// A missing cache.type fails with PersistenceXMLParserException, not with a silent
		// default.
		if (!props.containsKey("cache.type")) {
			throw new PersistenceXMLParserException(
					"No cache.type specified.");
		}

		CACHE_TYPE type = null;

		// Matching ignores case. "memcached+local" and "Local+Memcached" both give
		// MEMCACHED_LOCAL, while any other value, such as "redis", logs a warning and falls back
		// to LOCAL.
		if (props.getProperty("cache.type").equalsIgnoreCase("local"))
			type = CACHE_TYPE.LOCAL;
		else if (props.getProperty("cache.type").equalsIgnoreCase("memcached"))
			type = CACHE_TYPE.MEMCACHED;
		else if ((props.getProperty("cache.type").equalsIgnoreCase(
				"memcached+local"))
				|| (props.getProperty("cache.type").equalsIgnoreCase(
						"local+memcached")))
			type = CACHE_TYPE.MEMCACHED_LOCAL;
		else {
			log.warn(new StringBuilder().append("Invalid cache.type: ")
					.append(props.getProperty("cache.type"))
					.append(", use default ").append(CACHE_TYPE.LOCAL)
					.append(" instead.").toString());

			type = CACHE_TYPE.LOCAL;
		}

		CacheConfig cacheConfig = null;

		switch (type) {
		  case LOCAL:
		   cacheConfig = new LocalCacheConfig(props);
		   break;
		  case MEMCACHED:
		   cacheConfig = new MemcachedCacheConfig(props);
		   break;
		  case MEMCACHED_LOCAL:
		   cacheConfig = new LocalizedMemcachedCacheConfig(props);
		   break;
		  default:
		   throw new RuntimeException("cache.type is null");
		}

		// Set after construction, so this overrides whatever value the subclass constructor left
		// in type.
		cacheConfig.type = type;


		return cacheConfig;
	}

	private String name;

	/**
	 * A value of 0 means AbstractCache sets no expiry time. The value is in milliseconds, because
	 * AbstractCache adds it to System.currentTimeMillis.
	 */
	protected long ttl = 0L;

	/**
	 * CacheFactory schedules its cleaner only when this is above 0; it also serves as the
	 * cleaner's delay in milliseconds.
	 */
	protected long maxIdleTime = 0L;

	public String getName() {
		return this.name;
	}

	public CACHE_TYPE getType() {
		return this.type;
	}

	public long getTTL() {
		return this.ttl;
	}

	public long getMaxIdleTime() {
		return this.maxIdleTime;
	}

	public Properties getPersistenceUnitProperties() {
		return (Properties) this.props.clone();
	}

	public String toString() {
		return new StringBuilder().append("CacheConfig@").append(getName())
				.toString();
	}

	/**
	 * Built from name and type only, matching equals. Two configs with the same name and type but
	 * different properties are equal, so newCacheFactory returns the first factory for both.
	 */
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + (this.name == null ? 0 : this.name.hashCode());

		result = prime * result + (this.type == null ? 0 : this.type.hashCode());

		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Requires the exact same runtime class, so instances of different subclasses are never
		// equal.
		if (getClass() != obj.getClass()) {
			return false;
		}

		CacheConfig other = (CacheConfig) obj;

		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}

		if (this.type == null) {
			if (other.type != null) {
				return false;
			}
		} else if (!this.type.equals(other.type)) {
			return false;
		}

		return true;
	}

	public boolean isLocal(){
		return this.getType().equals(CacheConfig.CACHE_TYPE.LOCAL);
	}

	public boolean isMemcached(){
		return this.getType().equals(CacheConfig.CACHE_TYPE.MEMCACHED);
	}

	public boolean isMemcachedLocal(){
		return this.getType().equals(CacheConfig.CACHE_TYPE.MEMCACHED_LOCAL);
	}

	/**
	 * Always false in this class; subclasses can override it.
	 */
	public boolean isLocalEnabledMemcached(){
		return false;
	}

	/**
	 * Returns the same value as getName.
	 */
	public String getTargetName() {
		return this.name;
	}

	@Override
	public Boolean getClustered() {
		return this.isClustered;
	}

	@Override
	public String getClusterName() {
		return this.clusterName;
	}

	@Override
	public String getCacheMode() {
		return this.clusterMode;
	}
}
