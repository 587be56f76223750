/*
 * Contract for a named cache of serializable keys and values: storage operations, clean for
 * sweeping stale entries, statistics and per-entry status, access to the configuration, and
 * start/stop lifecycle hooks.
 */
package com.ixvavia.platform.component.persistence.cache;

import java.io.Serializable;
import java.util.Collection;

public interface Cache {
	
	/**
	 * Name constant for the default cache.
	 */
	public static final String DEFAULT_CACHE = "_default_";
	 
    public String   getName();

    public Collection<Serializable> keys();

    public void put(Serializable key, Serializable obj);

    public Serializable get(Serializable key);

    public Serializable remove(Serializable key);
 
    public boolean contains(Serializable key);

    public void clear();

    public void clean();

    public CacheStatus getStatus();

    public CachedObject.Status getCachedObjectStatus(Serializable key);

    public CacheConfig getCacheConfig();

    public void start();

    public void stop();
}
