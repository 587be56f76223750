/*
 * Puts a local SimpleCache in front of the memcached-backed cache: put writes memcached and then
 * the local copy, get serves a key from the local copy when present and otherwise from memcached,
 * and remove and clear act on both. All four operations are synchronized on the instance, so their
 * two steps are not interleaved with another of these calls on the same cache.
 */
package com.ixvavia.platform.component.persistence.cache.memcached;

import com.ixvavia.platform.component.persistence.cache.Cache;
import com.ixvavia.platform.component.persistence.cache.CacheConfig;
import com.ixvavia.platform.component.persistence.cache.local.SimpleCache;

import java.io.Serializable;

/**
 * 本地缓存与Memcached分布式缓存相结合。
 * 先检查本地缓存，如果没有在检查分布式缓存
 *
 */
public class LocalizedMemcachedCache extends MemcachedCache
{
    protected Cache localCache = null;
    
    public LocalizedMemcachedCache(String name, CacheConfig cacheConfig)
    {
        super(name, cacheConfig);
        // Throws ClassCastException unless the config is a LocalizedMemcachedCacheConfig; the
        // local cache is named after this cache with a _local suffix.
        localCache =
                new SimpleCache(name + "_local", ((LocalizedMemcachedCacheConfig) cacheConfig).getLocalCacheConfig());
    }
    
    @Override
    public synchronized void put(Serializable key, Serializable obj)
    {
        super.put(key, obj);
        localCache.put(key, obj);
        localCache.clean();
    }
    
    @Override
    public synchronized Serializable get(Serializable key)
    {
        localCache.clean();
        if(localCache.contains(key))
        {
            return localCache.get(key);
        }
        // A memcached hit is returned as is and is not copied into the local cache.
        return super.get(key);
    }
    
    @Override
    public synchronized Serializable remove(Serializable key)
    {
        localCache.remove(key);
        return super.remove(key);
    }
    
    @Override
    public synchronized void clear()
    {
        localCache.clear();
        super.clear();
    }
}
