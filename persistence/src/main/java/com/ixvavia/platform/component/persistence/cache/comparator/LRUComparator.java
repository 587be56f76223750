package com.ixvavia.platform.component.persistence.cache.comparator;

import com.ixvavia.platform.component.persistence.cache.CachedObject;

import java.util.Comparator;

/**
 * Comparator that compare the last access timestamp. When sorting on it, the first
 * cache object (least recently used) should be the first discarded one.
 */
public class LRUComparator implements Comparator<CachedObject> {
    /**
     * Compare last access timestamp; an object never accessed counts from its create time.
     */
    @Override
    public int compare(CachedObject thisCachedObject, CachedObject thatCachedObject) {
        return Long.valueOf(lastActive(thisCachedObject)).compareTo(Long.valueOf(lastActive(thatCachedObject)));
    }

    private static long lastActive(CachedObject cachedObject) {
        return cachedObject.getLastAccessTime() == 0 ? cachedObject.getCreateTime() : cachedObject.getLastAccessTime();
    }
}
