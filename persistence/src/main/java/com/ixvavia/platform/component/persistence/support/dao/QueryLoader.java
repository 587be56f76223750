/*
 * Loads properties files from the classpath into string maps and keeps one per path, so repeated
 * loads of a path reuse the first result until unload drops it.
 */
package com.ixvavia.platform.component.persistence.support.dao;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class QueryLoader {
    private static final QueryLoader instance = new QueryLoader();

    public static QueryLoader getInstance() {
        return instance;
    }

    private Map<String, Map<String, String>> cache;

    @SuppressWarnings("unchecked")
    protected QueryLoader() {
        cache = new HashMap();
    }

    /**
     * Synchronized so two threads cannot both miss and load the same path; every caller gets the
     * same cached map instance.
     */
    public synchronized Map<String, String> load(String path)
            throws IOException {
        // 获取缓存
        Map<String, String> queries = cache.get(path);
        // 如果在缓存中未找到
        if (queries == null) {
            queries = loadQueries(path);
            cache.put(path, queries);
        }
        return queries;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> loadQueries(String path) throws IOException {
        // A path starting with "/" resolves from the classpath root; a missing resource raises
        // IllegalArgumentException, not IOException.
        InputStream in = QueryLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException(path + " not found.");
        }
        Properties props = new Properties();
        props.load(in);
        return new HashMap(props);
    }

    public synchronized void unload(String path) {
        cache.remove(path);
    }

}
