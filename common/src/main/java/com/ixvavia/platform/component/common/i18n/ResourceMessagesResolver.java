/*
 * Loads, once per process, every properties file matched by the configured i18n pattern, or the
 * META-INF/i18n default when the property is unset or empty, and serves the merged entries per
 * locale. getInstance builds the single instance, whose constructor runs load; load resolves the
 * pattern to URLs, derives each file's locale from its name through getResourceLocale and merges
 * the file into a map keyed by the lower-cased locale string. getProperties reads that map with
 * the same key form, so any locale whose toString matches ignoring case finds the same entries.
 */
package com.ixvavia.platform.component.common.i18n;

import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.resolver.PathMatchingResourcePatternResolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * 本地资源解析器
 */
public class ResourceMessagesResolver {

    /**
     * Files whose names carry no recognised locale suffix are filed under this locale.
     */
    private static final Locale DEFAULT_LOCALE = new Locale("zh_CN");

	private static Map<String, Locale> LANGUAGES = new HashMap<String, Locale>();	
	
	/**
	 * Keyed by lower-cased Locale.toString, e.g. "zh_cn"; written only during load.
	 */
	private Map<String, Properties> i18n = new HashMap<String, Properties>();
	
	private static final String DEFAULT_I18N_CONFIG = "classpath*:META-INF/i18n/*.properties";
    
    private static ResourceMessagesResolver instance;
    
    static {
        // Index of all JDK locales by lower-cased toString, e.g. "zh_cn", used to recognise file
        // name suffixes.
        for (Locale locale : Locale.getAvailableLocales()) {
            LANGUAGES.put(locale.toString().toLowerCase(), locale);
        }
    }
    
    /**
     * Loads once on first use; later changes to the config property are not picked up.
     */
    public static synchronized ResourceMessagesResolver getInstance() {
    		if (instance == null) {
    			instance = new ResourceMessagesResolver();
    		}
        return instance;
    }
	
    private ResourceMessagesResolver() {
    		load();
    }
    
	private void load() {
		String configPath = EnvironmentHolder.getProperty(Environment.PLATFORM_I18N_CONFIG);
		if (configPath == null || configPath.length() == 0) {
			configPath = DEFAULT_I18N_CONFIG;
		}
		
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		URL[] urls = null;
		try {
			// If the pattern cannot be resolved, nothing is loaded and every lookup returns null.
			urls = resolver.getResources(configPath);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
        
        if (urls != null) {

            for (URL url : urls) {
            		InputStream is = null;
            		try {
					Locale locale = getResourceLocale(url.getPath());
					// Files for the same locale are merged; on a repeated key the file processed
					// later wins.
					Properties dest = this.i18n.get(locale.toString().toLowerCase());
					if (dest == null) {
						dest = new Properties();
					}
					is = url.openStream();
	            	    Properties prop= new Properties();
	            	    prop.load(is);
	            	    dest.putAll(prop);
	            	    i18n.put(locale.toString().toLowerCase(), dest);
				} catch (Throwable e) {
					// A file that cannot be opened or parsed is skipped and the remaining files
					// still load.
					continue;
				} finally {
					IOUtils.closeQuietly(is);
				}
            }
        }
	}
	
    /**
     * Strips the extension, then tries the text after the last underscore, then after the
     * second-to-last, then after the third-to-last, returning the first that names a known JDK
     * locale; for "/x/msg_zh_CN.properties" the tails tried are "CN" and then "zh_CN".
     */
    private static Locale getResourceLocale(String resource) {
	    if (resource == null) return DEFAULT_LOCALE;
	    int index = resource.lastIndexOf('.');
	    String localFileName = resource;
	    if (index != -1) {
	    	localFileName = resource.substring(0, index);
	    }
	    index = localFileName.lastIndexOf('_');
	    if (index != -1) {
    	    String suffix = localFileName.substring(index + 1);
    	    Locale locale = getLocale(suffix);
    	    if (locale != null) return locale;
    	    
    	    String prefix = localFileName.substring(0, index);
    	    index = prefix.lastIndexOf('_');
    	   
    	    if (index != -1) {
    	    	suffix = localFileName.substring(index + 1);
    	    	locale = getLocale(suffix);
	    	    if (locale != null) return locale;
	    	    
	    	    prefix = prefix.substring(0, index);
	    	    index = prefix.lastIndexOf('_');
	    	    if (index != -1) {
	    	    	suffix = localFileName.substring(index + 1);
	    	    	locale = getLocale(suffix);
	    	    	if (locale != null) return locale;
	    	    }
    	    		
    	    }
	    }
	    // Reached for null paths, names without underscores and suffixes naming no known locale.
	    return DEFAULT_LOCALE;
	}
	
	public Properties getProperties(Locale locale) {
		// Yields null when no file was loaded for that locale.
		return i18n.get(locale.toString().toLowerCase());
	}
	
	public static Locale getLocale(String locale) {
		// Case-insensitive; null is looked up as the empty key.
		return LANGUAGES.get(locale == null ? "" : locale.toLowerCase());
	}

}
