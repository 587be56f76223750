/*
 * Lazily created single instance that merges properties files into one Properties table and
 * remembers each file's URL by its file name. Files are found by resolving a configured pattern,
 * or the default META-INF/conf pattern, and also by scanning every classpath entry of the thread
 * context loader when it is a URLClassLoader. Each file is read in turn and its keys are copied
 * over earlier ones, so when two files define a key the file read later wins. A file that fails to
 * load is logged and skipped, while a failure resolving the pattern stops loading entirely.
 */
package com.ixvavia.platform.component.common.config;

import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.resolver.PathMatchingResourcePatternResolver;
import com.ixvavia.platform.component.common.resolver.PropertiesFileScanner;
import com.ixvavia.platform.component.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于Properties的配置加载(classpath*:META-INF/conf/*.properties)
 * 1.在Jar中使用META-INF/conf/*.properties定义
 * 2.可以通过配置项 com.ixvavia.platform.properties.config 在系统启动时定义配置文件的位置
 * @ClassName: PropertyResourceConfigurer.java
 */
public class PropertyResourceConfigurer {

    private static Logger logger = LoggerFactory.getLogger(PropertyResourceConfigurer.class);

    /**
     * Merged keys and values of every file that loaded.
     */
    private Properties globals = new Properties();

    private static final String DEFAULT_PROP_CONFIG = "classpath*:META-INF/conf/*.properties";

    private static PropertyResourceConfigurer instance;

    /**
     * Static map from a file name to its URL; two files with the same name keep the URL of the one
     * read last.
     */
    private static Map<String, URL> resourcePaths = new HashMap<String, URL>();

    private PropertyResourceConfigurer() {
        load();
    }

    /**
     * Creates and loads the instance on the first call; later calls return that same instance
     * without reloading.
     */
    public static PropertyResourceConfigurer getInstance() {
        if (instance == null) {
            instance = new PropertyResourceConfigurer();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
	private void load() {
        // An environment setting can replace the default location pattern; a null or empty value
        // falls back to the default.
        String configPath = EnvironmentHolder.getProperty(Environment.PLATFORM_PROPERTIES_CONFIG);
        if (configPath == null || configPath.length() == 0) {
            configPath = DEFAULT_PROP_CONFIG;
        }
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        List<URL> urls = new ArrayList<URL>();
        try {
            URL[] resources = resolver.getResources(configPath);
            if (resources != null && resources.length > 0) {
                for (URL url : resources) {
                    urls.add(url);
                }
            }
        } catch (IOException e) {
            // A resolution failure returns before any file is read, leaving the table empty.
            e.printStackTrace();
            return;
        }
        // Classpath scanning adds to the resolved files, so a file found by both is read twice,
        // which yields the same values.
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        if (classloader instanceof URLClassLoader) {
            URL[] classpaths = ((URLClassLoader) classloader).getURLs();
            List<URL> results = new ArrayList<URL>();
            for (URL url : classpaths) {
                File file = FileUtils.toFile(url);
                try {
                    // The pattern is a regular expression that matches properties files under
                    // META-INF/conf.
                    List<URL> scanResult = PropertiesFileScanner.scanProperties(file, "META\\-INF/conf/.*\\.properties");
                    if (scanResult.size() > 0) {
                        results.addAll(scanResult);
                    }
                } catch (IOException e) {
                }
            }
            if (results.size() > 0) {
                urls.addAll(results);
            }
        }
        if (urls != null) {
            for (URL url : urls) {
                InputStream is = null;
                try {
                    is = url.openStream();
                    Properties prop = new Properties();
                    prop.load(is);
                    // Keys already present are overwritten by this file's values.
                    globals.putAll(prop);
                    // E.g. a path ending in "/META-INF/conf/app.properties" is stored under
                    // "app.properties".
                    resourcePaths.put(StringUtils.substringAfterLast(url.getPath(), "/"), url);
                } catch (Throwable e) {
                    // Any error in one file is logged and the loop continues with the next file.
                    logger.warn("Error parse jar:" + url, e);
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
        }
    }

    public String getProperty(String key) {
        return globals.getProperty(key);
    }
    
    /**
     * Returns defaultValue when the key is absent from the merged table.
     */
    public String getProperty(String key, String defaultValue) {
        return globals.getProperty(key, defaultValue);
    }
    

    public URL getPropertyFile(String fileName){
        return resourcePaths.get(fileName);
    }
    
}
