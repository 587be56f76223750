/*
 * Stores a whole cache as one Redis hash, named by the bytes of the cache name, with each entry a
 * hash field. Keys and values are turned into bytes by the default Serialization extension before
 * each hash command and are read back the same way. Each operation borrows a Jedis connection from
 * the pool, hands it back after success, and returns it as broken when anything throws. The errors
 * are swallowed, so callers see null, an empty or partial collection, or 0 instead of an
 * exception. The isSyncMessage flags are ignored here, and stop() destroys the pool.
 */
package com.ixvavia.platform.component.cache.support.redis;

import com.ixvavia.platform.component.cache.CacheProperty;
import com.ixvavia.platform.component.cache.spi.CachedObject;
import com.ixvavia.platform.component.cache.support.AbstractCache;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.serialize.Serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisCache extends AbstractCache {

      /**
       * Shared by all operations; each call borrows its own connection, so no connection is held
       * between calls.
       */
      private JedisPool pool;
      
      /**
       * Resolved once per instance and used for both fields and values; hash fields compare by
       * serialized bytes, so two keys match only if they serialize to identical bytes.
       */
      private Serialization serialization = ExtensionLoader.getExtensionLoader(Serialization.class).getDefaultExtension();

      public RedisCache(JedisPool pool, CacheProperty cacheProperty) {
          this.pool = pool;
          super.init(cacheProperty);
      }

      @Override
      public String getCacheType() {
          return "Redis";
      }

      @Override
      public CachedObject getValue(Serializable key) {
          CachedObject value = null;
          Jedis redis = null;
          try {
              redis = pool.getResource();
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              serialization.serialize(bos, key);
              byte[] keyBytes = bos.toByteArray();
              byte[] valueBytes = redis.hget(this.getCacheName().getBytes(), keyBytes);
              // For a missing field hget returns null, so this constructor throws and the method
              // falls through to return null.
              ByteArrayInputStream bis = new ByteArrayInputStream(valueBytes);
              value = (CachedObject) serialization.deserialize(bis);
              pool.returnResource(redis);
          } catch (Exception e) {
              // Only true if getResource succeeded; the connection then goes back to the pool as
              // broken rather than for reuse.
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
          return value;
      }

      @Override
      public void putValue(Serializable key, CachedObject value, boolean isSyncMessage) {
          Jedis redis = null;
          try {
              redis = pool.getResource();
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              serialization.serialize(bos, key);
              byte[] keyBytes = bos.toByteArray();

              // A fresh stream for the value, so its bytes do not follow the key's bytes in the
              // same buffer.
              bos = new ByteArrayOutputStream();
              serialization.serialize(bos, value);
              byte[] valueBytes = bos.toByteArray();
              // hset overwrites an existing field, so a repeated key keeps only the latest value.
              redis.hset(this.getCacheName().getBytes(), keyBytes, valueBytes);
              pool.returnResource(redis);
          } catch (Exception e) {
              // The failure is printed and not rethrown, so putValue returns normally.
              e.printStackTrace();
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
      }

    @Override
    public void putMap(Map<Serializable, CachedObject> values, boolean isSyncMessage) {

        // Each entry goes through putValue, so each borrows and returns its own connection; values
        // must not be null, since entrySet is called on it outside any catch.
        for (Map.Entry<Serializable, CachedObject> entry : values.entrySet()) {
            this.putValue(entry.getKey(), entry.getValue(), false);
        }
    }

      @Override
      public Serializable removeValue(Serializable key, boolean isSyncMessage) {
          Jedis redis = null;
          try {
              redis = pool.getResource();
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              serialization.serialize(bos, key);
              byte[] keyBytes = bos.toByteArray();

              // The old value is read before hdel so it can be returned; if the field is missing
              // or cannot be decoded, the exception skips hdel and null is returned.
              byte[] valueBytes = redis.hget(this.getCacheName().getBytes(), keyBytes);
              ByteArrayInputStream bis = new ByteArrayInputStream(valueBytes);
              CachedObject value = (CachedObject) serialization.deserialize(bis);

              redis.hdel(this.getCacheName().getBytes(), keyBytes);
              pool.returnResource(redis);
              return value;
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
          return null;
      }

      @Override
      public void removeAll(boolean isSyncMessage) {
          Jedis redis = null;
          try {
              redis = pool.getResource();
              // Deleting the hash key drops every entry of this cache in one command and leaves
              // other caches' hashes untouched.
              redis.del(this.getCacheName().getBytes());
              pool.returnResource(redis);
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
      }

      @Override
      public Set<Serializable> getAllKey() {
          // Created before the try, so keys decoded before an error are still returned.
          Set<Serializable> results = new HashSet<Serializable>();
          Jedis redis = null;
          try {
              redis = pool.getResource();
              Set<byte[]> keys = redis.hkeys(this.getCacheName().getBytes());
              for (byte[] bytes : keys) {
                  ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                  results.add((Serializable) serialization.deserialize(bis));
              }
              pool.returnResource(redis);
              return results;
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
          return results;
      }

      @Override
      public List<Serializable> getAllValues() {
          List<Serializable> results = new ArrayList<Serializable>();
          Jedis redis = null;
          try {
              redis = pool.getResource();
              // One hget per field after hkeys; a field removed in between yields null and is
              // skipped by the check below.
              Set<byte[]> keys = redis.hkeys(this.getCacheName().getBytes());
              for (byte[] key : keys) {
                  byte[] valueBytes = redis.hget(this.getCacheName().getBytes(), key);
                  if (valueBytes != null && valueBytes.length > 0) {
                      ByteArrayInputStream bis = new ByteArrayInputStream(valueBytes);
                      results.add((CachedObject) serialization.deserialize(bis));
                  }
              }
              pool.returnResource(redis);
              return results;
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
          return results;
      }

      @Override
      public long dataSize() {
          Jedis redis = null;
          try {
              redis = pool.getResource();
              // Counts the hash fields; 0 is also returned on failure, so an error reads the same
              // as an empty cache.
              long size = redis.hlen(this.getCacheName());
              pool.returnResource(redis);
              return size;
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
          return 0;
      }

      @Override
      protected void start() {

      }

      @Override
      public void stop() {
          // The cache owns the pool it was given: stop destroys the whole pool, not only the
          // connections this instance used.
          if (pool != null)
              pool.destroy();
      }
}
