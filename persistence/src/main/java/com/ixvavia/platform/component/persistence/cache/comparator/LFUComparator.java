package com.ixvavia.platform.component.persistence.cache.comparator;

import com.ixvavia.platform.component.persistence.cache.CachedObject;

import java.util.Comparator;

/**
 * Comparator that compare the access count. When sorting on it, the first
 * cache object (least frequently used) should be the first discarded one.
 */
public class LFUComparator implements Comparator<CachedObject> {
    /**
     * Compare access count.
     */
    @Override
    public int compare(CachedObject thisCachedObject, CachedObject thatCachedObject) {
        return Long.valueOf(thisCachedObject.getAccessCount()).compareTo(
                Long.valueOf(thatCachedObject.getAccessCount()));
    }
}
