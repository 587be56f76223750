/*
 * Resolves a localized message by key. The one-argument form takes the locale setting from the
 * current environment, then from EnvironmentHolder properties, else keeps the JVM default, and
 * passes it to the two-argument form, which reads that locale's properties from the shared
 * resolver.
 */
package com.ixvavia.platform.component.common.i18n;

import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;

import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * 国际化资源工具类
 */
public class ResourceMessages {
    
    /**
     * 获取当前环境的国际化资源
     */
    public static String getI18nMessage(String key) {
        Locale locale = Locale.getDefault();
        String currentLocale = null;
        Environment env = EnvironmentHolder.getCurrent();
        if (env != null) {
            currentLocale = (String) env.get(Environment.PLATFORM_DEFAULT_LOCALE);
        }

        if (currentLocale == null) {
            currentLocale = EnvironmentHolder.getProperty(Environment.PLATFORM_DEFAULT_LOCALE);
        }

        if (currentLocale != null) {
            // A value such as zh_CN splits into language zh and country CN; without an underscore
            // the whole value becomes the language and the country is left blank.
            String language = StringUtils.substringBefore(currentLocale, "_");
            String country = StringUtils.substringAfter(currentLocale, "_");
            locale = new Locale(language, country);
        }
        
        return getI18nMessage(key, locale);
    }
    
    /**
     * 按指定语言获取国际化信息
     */
    public static String getI18nMessage(String key, Locale locale) {
        if (locale == null) locale = Locale.getDefault();
        Properties props = ResourceMessagesResolver.getInstance().getProperties(locale);
        // Returns null when the resolver has no properties for the locale or the key is absent.
        return props != null ? props.getProperty(key) : null;
    }
    
}
