/*
 * A SimpleCache with no remote caller, so each JVM keeps its own data and nothing is sent to other
 * nodes.
 */
package com.ixvavia.platform.component.persistence.cache.local;

import com.ixvavia.platform.component.persistence.cache.CacheConfig;

/**
 * 与其他JVM不进行数据同步，也就是说每个JVM中此CACHE中的数据是不一样的（互斥的）
 *
 */
public class ExcusiveCache extends SimpleCache {
    public ExcusiveCache(String name, CacheConfig cacheConfig) {
        super(name, cacheConfig);
    }
}
