package com.ixvavia.platform.component.cache.spi;

import java.io.Serializable;
import java.util.Map;

/**
 * Source of a cache's values: get fills a miss, preLoad (may return null) fills a new cache.
 */
public interface CacheLoader {

	Serializable get(Serializable key);

	Map<Serializable, Serializable> preLoad();

	void put(Serializable key, Serializable value);

	Serializable remove(Serializable key);
}
