/*
 * Parses the memcached settings of a cache from Properties into fields that are read through the
 * getters. Only cache.memcached.servers is required; each other key is optional and leaves its
 * field at the declared default when absent. All parsing happens once in the constructor.
 * MemcachedCache passes the server, pool, socket and compression values on to its SockIOPool and
 * MemCachedClient.
 */
package com.ixvavia.platform.component.persistence.cache.memcached;

import com.ixvavia.platform.component.persistence.cache.CacheConfig;
import com.ixvavia.platform.component.persistence.parser.PersistenceXMLParserException;

import java.util.Properties;

/**
 * 集成memcached
 *
 */
public class MemcachedCacheConfig extends CacheConfig
{
    /** 服务器节点配置，必填 */
    private String[] memcachedServers = new String[0];
    
    /** 每台服务器权重设置，这个长度必须跟memcachedServers长度相同，选填 */
    private Integer[] serversWeights = new Integer[0];
    
    /** 连接池初始创建的连接数 */ 
    private int poolInitConnection = 5;
    
    /** 连接池最小保持连接数 */
    private int poolMinConnection = 5;
    
    /** 连接池最大连接数 */
    private int poolMaxConnection = 250;
    
    /** 连接池维护线程的睡眠时间 */
    private int poolMaintSleep = 60;
    
    /** socket的nagle算法 */
    private boolean socketNagle = true;
    
    /** socket阻塞读取的超时时间 */
    private int socketTimeout = 120;
    
    /** socket连接超时时间 */
    private int socketConnectTimeout = 120;
    
    /** 是否压缩数据 */
    private boolean compressEnable = true;
    
    /** 大于此值的数据将被压缩 */
    private long compressThreshold = 1024 * 1024 * 1024;
    
    /** Hashing algorithm, possible options: {@link com.whalin.MemCached.SockIOPool#NEW_COMPAT_HASH} , {@link
     * com.whalin.MemCached.SockIOPool#OLD_COMPAT_HASH}, {@link com.whalin.MemCached.SockIOPool#NATIVE_HASH}. */
    private int hashingAlgorithm = 1;
    
    
    /** Internal flag to strip keys before they're sent to memcached. */
    private boolean sanitizeKeys = true;
    
    /** Primitive values will be returned as string immediately after they are read from cache. The final data type depends on receiver's request 
     * (assuming that it is possible to convert set value to receiver's requested type) */
    private boolean primitiveAsString = true;
    
    /** Server failover */
    private boolean failover = true;
    
    /** Server failback */
    private boolean failback = true;
    
    
    /**
     * Throws PersistenceXMLParserException when the servers key is absent; otherwise each later
     * value replaces its default only if its key is present.
     */
    public MemcachedCacheConfig(Properties props)
    {
        // Only the presence of the key is checked: an empty value passes and, since splitting an
        // empty string yields one empty element, it produces a single blank server entry.
        if (!props.containsKey("cache.memcached.servers"))
        {
            throw new PersistenceXMLParserException("cache.memcached.servers must be specified and should not be null.");
        }
        else
        {
            // For example "a:11211, b:11211" splits into two entries, which are trimmed below to
            // a:11211 and b:11211; String.split drops trailing empty pieces, so "a,b," also gives
            // two.
            String[] servers = props.getProperty("cache.memcached.servers").split(",");
            memcachedServers = new String[servers.length];
            for (int i = 0; i < servers.length; i++)
            {
                memcachedServers[i] = servers[i].trim();
            }
            
            // Weights are kept only when their count equals the server count: servers "a,b" with
            // weights "3" logs a warning and leaves serversWeights as the empty array.
            if (props.containsKey("cache.memcached.servers.weights"))
            {
                String[] weights = props.getProperty("cache.memcached.servers.weights").split(",");
                // ensure the length of separated string is matched with length of memcachedServers's
                if (weights.length != servers.length)
                {
                    log.warn("cache.memcached.servers.weights 's length is not same as cache.memcached.servers 's length, ignore it");
                }
                else
                {
                    serversWeights = new Integer[weights.length];
                    for (int i = 0; i < weights.length; i++)
                    {
                        // Each weight is trimmed and then parsed, and a non-numeric entry throws
                        // NumberFormatException out of the constructor.
                        serversWeights[i] = new Integer(weights[i].trim());
                    }
                }
            }
            // The numeric values below are parsed without trimming, so " 5" or an empty value
            // throws NumberFormatException.
            if (props.containsKey("cache.memcached.pool.init_connection"))
            {
                poolInitConnection = Integer.parseInt(props.getProperty("cache.memcached.pool.init_connection"));
            }
            if (props.containsKey("cache.memcached.pool.min_connectoin"))
            {
                poolMinConnection = Integer.parseInt(props.getProperty("cache.memcached.pool.min_connectoin"));
            }
            if (props.containsKey("cache.memcached.pool.max_connection"))
            {
                poolMaxConnection = Integer.parseInt(props.getProperty("cache.memcached.pool.max_connection"));
            }
            if (props.containsKey("cache.memcached.pool.maintain_sleep"))
            {
                poolMaintSleep = Integer.parseInt(props.getProperty("cache.memcached.pool.maintain_sleep"));
            }
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
            // such as "yes", turns the flag off.
            if (props.containsKey("cache.memcached.socket.nagle"))
            {
                socketNagle = Boolean.parseBoolean(props.getProperty("cache.memcached.socket.nagle"));
            }
            if (props.containsKey("cache.memcached.socket.timeout"))
            {
                socketTimeout = Integer.parseInt(props.getProperty("cache.memcached.socket.timeout"));
            }
            if (props.containsKey("cache.memcached.socket.connect_timeout"))
            {
                socketConnectTimeout = Integer.parseInt(props.getProperty("cache.memcached.socket.connect_timeout"));
            }
            if (props.containsKey("cache.memcached.compress.enable"))
            {
                compressEnable = Boolean.parseBoolean(props.getProperty("cache.memcached.compress.enable"));
            }
            if (props.containsKey("cache.memcached.compress.threshold"))
            {
                compressThreshold = Long.parseLong(props.getProperty("cache.memcached.compress.threshold"));
            }
            if(props.containsKey("cache.memcached.hashing_algorithm"))
            {
                hashingAlgorithm = Integer.parseInt(props.getProperty("cache.memcached.hashing_algorithm"));
            }
            if(props.containsKey("cache.memcached.sanitize_keys"))
            {
                sanitizeKeys = Boolean.parseBoolean(props.getProperty("cache.memcached.sanitize_keys"));
            }
            if(props.containsKey("cache.memcached.primitive_as_string"))
            {
                primitiveAsString = Boolean.parseBoolean(props.getProperty("cache.memcached.primitive_as_string"));
            }
            if(props.containsKey("cache.memcached.failover"))
            {
                failover = Boolean.parseBoolean(props.getProperty("cache.memcached.failover"));
            }
            if(props.containsKey("cache.memcached.failback"))
            {
                failback = Boolean.parseBoolean(props.getProperty("cache.memcached.failback"));
            }
        }
    }

    /**
     * Returns the array itself rather than a copy, so a caller that changes its elements changes
     * this config; the array holds the trimmed servers in property order.
     */
    public String[] getMemcachedServers()
    {
        return memcachedServers;
    }
    
    /**
     * Empty unless a weight list of matching length was given; when it is filled, index i is the
     * weight of server i.
     */
    public Integer[] getServersWeights()
    {
        return serversWeights;
    }
    
    public int getPoolInitConnection()
    {
        return poolInitConnection;
    }
    
    public int getPoolMinConnection()
    {
        return poolMinConnection;
    }
    
    public int getPoolMaxConnection()
    {
        return poolMaxConnection;
    }
    
    /**
     * Default 60; MemcachedCache passes it to SockIOPool.setMaintSleep unchanged.
     */
    public int getPoolMaintSleep()
    {
        return poolMaintSleep;
    }
    
    public boolean isSocketNagle()
    {
        return socketNagle;
    }
    
    /**
     * Default 120, passed unchanged to SockIOPool.setSocketTO; the connect timeout below has the
     * same default.
     */
    public int getSocketTimeout()
    {
        return socketTimeout;
    }
    
    public int getSocketConnectTimeout()
    {
        return socketConnectTimeout;
    }
    
    /**
     * Default true; MemcachedCache logs a warning instead of failing if the client rejects the
     * compression settings.
     */
    public boolean isCompressEnable()
    {
        return compressEnable;
    }

    /**
     * Defaults to 1024*1024*1024 = 1073741824 when the property is absent; the product is computed
     * in int and still fits, since it is 2^30.
     */
    public long getCompressThreshold()
    {
        return compressThreshold;
    }

    public int getHashingAlgorithm()
    {
        return hashingAlgorithm;
    }

    /**
     * This flag and the three after it default to true, and each is turned off only by a value
     * other than "true".
     */
    public boolean isSanitizeKeys()
    {
        return sanitizeKeys;
    }

    public boolean isPrimitiveAsString()
    {
        return primitiveAsString;
    }

    public boolean isFailover()
    {
        return failover;
    }

    public boolean isFailback()
    {
        return failback;
    }
}
