package com.ixvavia.platform.component.cache.support;

import com.ixvavia.platform.component.cache.CacheProperty;
import com.ixvavia.platform.component.cache.spi.Cache;
import com.ixvavia.platform.component.cache.spi.CacheLoader;
import com.ixvavia.platform.component.cache.spi.CachedObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the stores: values are kept as CachedObject; get reads a miss through the cache's
 * CacheLoader and keeps what it gives. isSyncMessage tells a store whether the change came from
 * this node's callers (true) or from a bulk/internal write (false).
 */
public abstract class AbstractCache implements Cache {

	private CacheProperty cacheProperty;

	protected void init(CacheProperty cacheProperty) {
		this.cacheProperty = cacheProperty;
		start();
	}

	public String getCacheName() {
		return cacheProperty.getCacheName();
	}

	public CacheProperty getCacheConfig() {
		return cacheProperty;
	}

	@Override
	public Serializable get(Serializable key) {
		CachedObject cached = getValue(key);
		if (cached != null) {
			return cached.getValue();
		}
		CacheLoader loader = cacheProperty.getCacheLoader();
		Serializable value = (loader != null) ? loader.get(key) : null;
		if (value != null) {
			put(key, new CachedObject(key, value));
		}
		return value;
	}

	public void put(Serializable key, CachedObject value) {
		putValue(key, value, true);
	}

	public abstract String getCacheType();

	public abstract CachedObject getValue(Serializable key);

	public abstract void putValue(Serializable key, CachedObject value, boolean isSyncMessage);

	public abstract void putMap(Map<Serializable, CachedObject> values, boolean isSyncMessage);

	public abstract Serializable removeValue(Serializable key, boolean isSyncMessage);

	public abstract void removeAll(boolean isSyncMessage);

	public abstract Set<Serializable> getAllKey();

	public abstract List<Serializable> getAllValues();

	public abstract long dataSize();

	protected abstract void start();

	public abstract void stop();
}
