package com.ixvavia.platform.component.persistence.cache.comparator;

import com.ixvavia.platform.component.persistence.cache.CachedObject;

import java.util.Comparator;

/**
 * Comparator that compare the created timestamp. When sorting on it, the first
 * cache object should be the first discarded one.
 */
public class FIFOComparator implements Comparator<CachedObject> {
    /**
     * Compare created timestamp.
     */
    @Override
    public int compare(CachedObject thisCachedObject, CachedObject thatCachedObject) {
        // The older create time sorts first, so ascending order puts the first object to discard
        // at the head. Equal create times compare as equal.
        return Long.valueOf(thisCachedObject.getCreateTime()).compareTo(
                Long.valueOf(thatCachedObject.getCreateTime()));
    }
}
