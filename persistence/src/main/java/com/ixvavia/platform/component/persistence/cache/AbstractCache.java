/*
 * Base cache that puts the put, get, remove and clean rules on top of storage hooks supplied by
 * subclasses: doPut, doGet, doRemove and doClear, plus keys and contains. Each value is wrapped in
 * a CachedObject that carries the configured idle time and, when TTL is positive, an expiry time.
 * Puts, hits, misses and removes are counted in one CacheStatus. get removes expired or invalid
 * entries when it reads them, and clean sweeps every key. remove and clean are synchronized; put,
 * get and clear are not.
 */
package com.ixvavia.platform.component.persistence.cache;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCache implements Cache {
    /**
     * Static, so every subclass logs through this one logger.
     */
    protected static Logger log = LoggerFactory.getLogger(AbstractCache.class);

    protected String name;

    protected CacheConfig cacheConfig;

    /**
     * Replaced in the constructor, so each cache instance has its own counters.
     */
    protected CacheStatus cacheStat = null;

    protected AbstractCache(String name, CacheConfig cacheConfig) {
        this.name = name;

        this.cacheConfig = cacheConfig;

        cacheStat = new CacheStatus();
    }

    @Override
    public CacheStatus getStatus() {
        return cacheStat;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    @Override
    public void put(Serializable key, Serializable obj) {
        // A null key is ignored without any error.
        if (key == null) {
            return;
        }

        // An existing entry is dropped through doRemove, not remove, so overwriting a key does not
        // raise the removes counter.
        if (this.contains(key)) {
            CachedObject cachedObject = this.doGet(key);

            this.doRemove(cachedObject);
        }

        CachedObject cachedObject = new CachedObject(key, obj);

        cacheStat.increasePuts();

        // Every entry gets the configured idle time. The expiry time is set only for a positive
        // TTL; with a TTL of 60000, for example, the entry expires one minute after this put.
        cachedObject.setMaxIdleTime(this.getCacheConfig().getMaxIdleTime());

        if (this.getCacheConfig().getTTL() > 0) {
            cachedObject.setExpireTime(System.currentTimeMillis()
                    + this.getCacheConfig().getTTL());
        }

        this.doPut(key, cachedObject);
    }

    @Override
    public Serializable get(Serializable key) {
        if (key == null) {
            return null;
        }

        CachedObject cachedObject = doGet(key);

        if (cachedObject != null) {

            // An expired entry is removed through remove, which also counts a remove, and the read
            // counts as a miss.
            if (cachedObject.isExpired()) {
                log.info(new StringBuilder().append("Cached Object: ").append(cachedObject).
                        append(" is expired, will be removed!").toString());

                this.remove(key);

                cacheStat.increaseMisses();

                return null;
            }

            Serializable obj = cachedObject.getValue();

            // A stored null value returns null without counting a hit or a miss and without
            // removing the entry.
            if (obj == null) {
                return null;
            }

            // A valid entry updates both its own statistics and the cache's hit count.
            if (this.isCachedObjectValid(cachedObject)) {

                cachedObject.updateStatistics();

                cacheStat.increaseHits();

                return obj;
            }

            log.info(new StringBuilder().append("Cached Object: ").append(cachedObject).
                    append(" is not valid, will be removed!").toString());

            this.remove(key);

            cacheStat.increaseMisses();

            return null;
        }

        cacheStat.increaseMisses();

        return null;
    }

    @Override
    public synchronized Serializable remove(Serializable key) {

        // The assert runs only when assertions are enabled; otherwise a null key goes on to
        // contains.
        assert (key != null);

        // The removes counter grows only when the key is present. The value is read before reset
        // is called on the wrapper, so the caller still receives it.
        if (this.contains(key)) {

            cacheStat.increaseRemoves();

            CachedObject cachedObject = this.doGet(key);

            this.doRemove(cachedObject);

            Serializable obj = cachedObject.getValue();

            cachedObject.reset();

            return obj;
        }

        return null;
    }

    @Override
    public void clear() {

        // Storage is emptied first, then the status counters are reset.
        this.doClear();

        cacheStat.reset();
    }

    protected abstract void doPut(Serializable key, CachedObject cachedObject);

    protected abstract CachedObject doGet(Serializable key);

    protected abstract void doRemove(CachedObject cachedObject);

    protected abstract void doClear();

    @Override
    public synchronized void clean() {
        // With both TTL and idle time at 0, nothing can age, so the sweep is skipped.
        if ((this.getCacheConfig().getTTL() == 0L)
                && (this.getCacheConfig().getMaxIdleTime() == 0L)) {
            return;
        }

        // Each entry that fails isCachedObjectValid is dropped through remove, so the sweep also
        // raises the removes counter.
        for (Serializable key : this.keys()) {

            CachedObject cachedObject = this.doGet(key);

            if (!this.isCachedObjectValid(cachedObject)) {
                this.remove(key);
            }
        }
    }

    /**
     * Expiry is checked only when TTL is non-zero, through CachedObject.isExpired; a null value is
     * always invalid.
     */
    protected boolean isCachedObjectValid(CachedObject cachedObject) {
        if ((this.getCacheConfig().getTTL() != 0L) && cachedObject.isExpired()) {
            return false;
        }

        if (cachedObject.getValue() == null) {
            return false;
        }

        return true;
    }

    @Override
    public CachedObject.Status getCachedObjectStatus(Serializable key) {
        // Returns null for a key that is not present.
        if (this.contains(key)) {
            return this.doGet(key).getStatus();
        }

        return null;
    }
}
