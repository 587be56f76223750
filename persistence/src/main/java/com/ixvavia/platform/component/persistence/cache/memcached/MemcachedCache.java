/*
 * Stores cache entries on memcached servers through Memcached-Java-Client, filling in the storage
 * hooks that AbstractCache calls (doPut, doGet, doRemove, doClear) as well as contains and keys.
 * The constructor creates a client and a SockIOPool under the same cache name, which is how the
 * client finds its pool, and it initializes the pool before any other call can use it. Keys go to
 * memcached as key.toString(), so distinct keys with equal strings share one entry. Values are
 * stored as CachedObject wrappers and cast back on reads.
 */
package com.ixvavia.platform.component.persistence.cache.memcached;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;
import com.ixvavia.platform.component.persistence.cache.AbstractCache;
import com.ixvavia.platform.component.persistence.cache.CacheConfig;
import com.ixvavia.platform.component.persistence.cache.CachedObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class MemcachedCache extends AbstractCache
{
    protected MemCachedClient mcc = null;

    public MemcachedCache(String name, CacheConfig cacheConfig)
    {
        super(name, cacheConfig);
        mcc = new MemCachedClient(name);
        MemcachedCacheConfig mcconfig = (MemcachedCacheConfig) cacheConfig;
        SockIOPool pool = SockIOPool.getInstance(name);
        pool.setServers(mcconfig.getMemcachedServers());
        pool.setWeights(mcconfig.getServersWeights());
        pool.setInitConn(mcconfig.getPoolInitConnection());
        pool.setMinConn(mcconfig.getPoolMinConnection());
        pool.setMaxConn(mcconfig.getPoolMaxConnection());
        // The cache-level max idle time is a long, and it is narrowed to int for the pool, so
        // values beyond the int range wrap.
        pool.setMaxIdle((int) mcconfig.getMaxIdleTime());
        pool.setMaintSleep(mcconfig.getPoolMaintSleep());
        pool.setNagle(mcconfig.isSocketNagle());
        pool.setSocketTO(mcconfig.getSocketTimeout());
        pool.setSocketConnectTO(mcconfig.getSocketConnectTimeout());
        pool.initialize();
        try
        {
            mcc.setCompressEnable(mcconfig.isCompressEnable());
            mcc.setCompressThreshold(mcconfig.getCompressThreshold());
        }
        catch (UnsupportedOperationException e)
        {
            // Memcached-Java-Client 3.x no longer takes compression settings from the caller.
            log.warn("Memcached client ignores the compression settings of cache " + name);
        }
    }
    
    @Override
    public MemcachedCacheConfig getCacheConfig()
    {
        return (MemcachedCacheConfig) cacheConfig;
    }

    /**
     * The keys of the items on the configured servers, read slab by slab with "stats items" and
     * "stats cachedump". They are the stored strings (key.toString()), which the client sends
     * URL-encoded.
     */
    @Override
    public Collection<Serializable> keys()
    {
        Collection<Serializable> keys = new HashSet<Serializable>();
        for (Map<String, String> items : mcc.statsItems().values())
        {
            for (String item : items.keySet())
            {
                // "items:<slab>:number"
                if (item.endsWith(":number"))
                {
                    // A stat name such as items:3:number splits into [items, 3, number], so index
                    // 1 gives the slab, which is 3 here.
                    int slab = Integer.parseInt(item.split(":")[1]);
                    // A limit of 0 asks memcached for every item of the slab; the dump goes to
                    // every server in the pool, and the HashSet drops keys that are reported more
                    // than once.
                    for (Map<String, String> dump : mcc.statsCacheDump(slab, 0).values())
                    {
                        for (String key : dump.keySet())
                        {
                            try
                            {
                                keys.add(URLDecoder.decode(key, "UTF-8"));
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                // Every Java platform supports UTF-8, so this exception is not
                                // expected; it is rethrown unchecked instead of being declared.
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
            }
        }
        return keys;
    }

    @Override
    public void doPut(Serializable key, CachedObject obj)
    {
        mcc.set(key.toString(), obj);
    }

    @Override
    public CachedObject doGet(Serializable key)
    {
        // The result is null when memcached holds no item under the key string.
        return (CachedObject) mcc.get(key.toString());
    }

    @Override
    public void doRemove(CachedObject cachedObject)
    {
        // Deletion uses the key stored in the wrapper, so the CachedObject passed in must carry
        // its key.
        mcc.delete(cachedObject.getKey().toString());
        
    }

    @Override
    public boolean contains(Serializable key)
    {
        return mcc.keyExists(key.toString());
    }

    @Override
    public void doClear()
    {
        // flushAll empties every server in this pool, including items that this cache did not
        // write.
        mcc.flushAll();
    }
    
    @Override
    public void start()
    {
    }
    
    @Override
    public void stop()
    {
    }
}
