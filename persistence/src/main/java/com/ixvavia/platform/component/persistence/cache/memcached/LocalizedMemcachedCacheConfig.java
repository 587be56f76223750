/*
 * Reads one Properties set twice: the memcached settings through the superclass constructor, and
 * the local-cache settings through a LocalCacheConfig built from the same properties. The local
 * settings are then exposed through the getLocal methods and getLocalCacheConfig.
 */
package com.ixvavia.platform.component.persistence.cache.memcached;

import com.ixvavia.platform.component.persistence.cache.CacheConfig;
import com.ixvavia.platform.component.persistence.cache.CachedObject;
import com.ixvavia.platform.component.persistence.cache.comparator.FIFOComparator;
import com.ixvavia.platform.component.persistence.cache.comparator.LFUComparator;
import com.ixvavia.platform.component.persistence.cache.comparator.LRUComparator;
import com.ixvavia.platform.component.persistence.cache.local.LocalCacheConfig;

import java.util.Comparator;
import java.util.Properties;

/**
 * 包括Memcached和本地缓存的配置，用于结合两者的缓存功能
 *
 */
public class LocalizedMemcachedCacheConfig extends MemcachedCacheConfig
{
    private LocalCacheConfig localCacheConfig;
    
    
    public LocalizedMemcachedCacheConfig(Properties props)
    {
        super(props);
        localCacheConfig = new LocalCacheConfig(props);
    }
    
    public CacheConfig.EVICT_ALGORITHM getLocalEvictAlgorithm()
    {
        return localCacheConfig.getEvictAlgorithm();
    }
    
    public int getLocalMaxSize()
    {
        return localCacheConfig.getMaxSize();
    }
    
    /**
     * Changes the shared LocalCacheConfig object, which is the same one getLocalCacheConfig
     * returns and LocalizedMemcachedCache passes to its SimpleCache.
     */
    public void setLocalMaxSize(int maxSize)
    {
        localCacheConfig.setMaxSize(maxSize);
    }
    
    /**
     * Builds a new comparator on each call: LRU, LFU and FIFO each get their own comparator, and
     * any other algorithm value falls back to LRUComparator.
     */
    public Comparator<CachedObject> getLocalAlgorithmComparator()
    {
        Comparator<CachedObject> cmp;
        // A null algorithm would throw NullPointerException here, as any switch on a null enum
        // does.
        switch (localCacheConfig.getEvictAlgorithm())
        {
        case LRU:
            cmp = new LRUComparator();
            break;
        case LFU:
            cmp = new LFUComparator();
            break;
        case FIFO:
            cmp = new FIFOComparator();
            break;
        default:
            cmp = new LRUComparator();
            break;
        }
        return cmp;
    }
    
    public long getLocalTTL()
    {
        return localCacheConfig.getTTL();
    }
    
    public long getLocalMaxIdleTime()
    {
        return localCacheConfig.getMaxIdleTime();
    }

    public LocalCacheConfig getLocalCacheConfig()
    {
        return localCacheConfig;
    }
    
    public static void main(String[] args)
    {
        
    }
}
