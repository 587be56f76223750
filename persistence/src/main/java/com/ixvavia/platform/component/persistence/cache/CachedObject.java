package com.ixvavia.platform.component.persistence.cache;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Object that will be used to store cached data in different cache nodes.
 */
public class CachedObject implements Serializable {
    /**
     * The key is kept with the value so that a removal given only the CachedObject can find its
     * map entry.
     */
    private Serializable key = null;
    private Serializable value = null;
    /**
     * All timing and usage fields live in Status. Status is serialized along with this object, so
     * a copy sent to another node keeps its create time, limits and access count.
     */
    private Status status = new Status();

    public CachedObject(Serializable key, Serializable object) {
        this.key = key;
        this.value = object;
    }

    public Serializable getKey() {
        return key;
    }

    public Serializable getValue() {
        return value;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Gets the longest time this object should be kept in the cache. 0 specifies
     * no timeout.
     * 
     * @return maxIdleTime
     *        the longest time this object should be kept in the cache. 0
     *        specifies no timeout.
     */
    public long getMaxIdleTime() {
        return status.maxIdleTime;
    }

    /**
     * Sets the longest time this object should be kept in the cache. Specify 0
     * for no timeout.
     * 
     * @param maxIdleTime
     *        longest time a CacheObject should be kept in the cache.
     */
    public void setMaxIdleTime(long maxIdleTime) {
        this.status.maxIdleTime = maxIdleTime;
    }

    /**
     * Gets the expiration time of this cached object. Zero means no expiration
     * time, -1 means not set.
     * 
     * @return -1 if expiration time is not set, or expiration time of the cached
     *        object.
     */
    public long getExpireTime() {
        return status.expireTime;
    }

    /**
     * Is this cached object expired?
     * 
     * @return true if expired, otherwise false
     */
    public boolean isExpired() {
        // Idle time is counted from the last access. If the object was never accessed
        // (lastAccessTime 0), it is counted from creation.
        long lastActiveTime = this.getLastAccessTime() == 0 ? this.getCreateTime()
                : this.getLastAccessTime();
        // A maxIdleTime of 0 turns off the idle check. Example: created at 1000, never accessed,
        // maxIdleTime 500; at time 1600 the object is idle-expired.
        boolean idleTimeExpired = this.getMaxIdleTime() == 0 ? false
                : (System.currentTimeMillis() - lastActiveTime > this.getMaxIdleTime());
        // An expire time of 0 or -1 (unset) turns off the absolute check. Either check alone is
        // enough to expire the object.
        boolean expired = this.getExpireTime() <= 0 ? false : System
                .currentTimeMillis() > this.getExpireTime();
        return idleTimeExpired || expired;
    }

    /**
     * 设置过期时间
     * 
     * @param expireTime
     */
    public void setExpireTime(long expireTime) {
        this.status.expireTime = expireTime;
    }

    public boolean isInUse() {
        return status.inUse;
    }

    public void setInUse(boolean inUse) {
        this.status.inUse = inUse;
    }
    
    /**
     * Access count of this cached object.
     * 
     * @return how many times this object has been accessed since cached.
     */
    public long getAccessCount() {
        return status.accessCount;
    }

    public void setAccessCount(long accessCount) {
        this.status.accessCount = accessCount;
    }

    /**
     * Create time of this cached object.
     * 
     * @return create time in long
     */
    public long getCreateTime() {
        return status.createTime;
    }

    public void setCreateTime(long createTime) {
        this.status.createTime = createTime;
    }

    /**
     * Last Access time of this cached object.
     * 
     * @return last access time in long
     */
    public long getLastAccessTime() {
        return status.lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.status.lastAccessTime = lastAccessTime;
    }

    /**
     * Reset the Time Stamp for this Cached Object to be reused.
     */
    public void reset() {
        // Dropping the value and zeroing the size makes size() serialize again. The reset itself
        // counts as the first access.
        this.value = null;
        status.size = 0;
        status.createTime = System.currentTimeMillis();
        status.accessCount = 1;
        status.lastAccessTime = status.createTime;
    }

    /**
     * Update the cache statistics.
     */
    public void updateStatistics() {
        status.accessCount++;
        status.lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Returns serialized size of the element. The size is measured by serializing
     * this element and counting the bytes. Once the size is calculated, it stays
     * cached inside the CachedObject class to avoid repetitive serialization.
     * 
     * If element is non-serializable, the size is stored as 0.
     */
    public long size() {
        // Size is computed while no size is stored (-1 at first, 0 after a reset or a failure).
        // Any other stored value is returned unchanged.
        if (status.size <= 0) {
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
                ObjectOutputStream out = new ObjectOutputStream(buf);
                // This serializes the whole CachedObject, including key and status, not just the
                // value.
                out.writeObject(this);
                out.flush();
                buf.close();
                status.size = buf.size();
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the size stays 0, so the next call tries serializing again.
                status.size = 0;
            }
        }
        return status.size;
    }

    /**
     * Non-static inner class, so each Status is tied to its enclosing CachedObject. Defaults:
     * expireTime -1 means unset, lastAccessTime 0 means never accessed, createTime is set at
     * construction.
     */
    public class Status implements Serializable {
        private long size = -1;
        private long maxIdleTime = 0L;
        private long expireTime = -1L;
        private long createTime = System.currentTimeMillis();
        private long lastAccessTime = 0L;
        private long accessCount = 0L;
        private boolean inUse = false;

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getMaxIdleTime() {
            return maxIdleTime;
        }

        public void setMaxIdleTime(long maxIdleTime) {
            this.maxIdleTime = maxIdleTime;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public long getLastAccessTime() {
            return lastAccessTime;
        }

        public void setLastAccessTime(long lastAccessTime) {
            this.lastAccessTime = lastAccessTime;
        }

        public long getAccessCount() {
            return accessCount;
        }

        public void setAccessCount(long accessCount) {
            this.accessCount = accessCount;
        }

        public boolean isInUse() {
            return inUse;
        }

        public void setInUse(boolean inUse) {
            this.inUse = inUse;
        }
    }
}
