/*
 * Keeps process-wide settings in one static Environment: it is filled once at class load from a
 * properties file located by PropertyResourceConfigurer, extended by setEnvironment and read by
 * getProperty. A separate ThreadLocal holds one Environment per thread, which callers set and
 * reset around their own work.
 */
package com.ixvavia.platform.component.common;

import com.ixvavia.platform.component.common.config.PropertyResourceConfigurer;
import com.ixvavia.platform.component.common.config.PropertyResourceLoadException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public abstract class EnvironmentHolder {

	private static Environment env = new Environment();
	
	private static final String ENV_CONFIG_FILE="com.ixvavia.platform.component.common.environment.properties";

	static {
		Properties properties = new Properties();
		URL url = PropertyResourceConfigurer.getInstance().getPropertyFile(ENV_CONFIG_FILE);
		if (url == null) {
			// This is thrown from the static initializer, so loading the class fails with
			// ExceptionInInitializerError when the file is not found.
			throw new PropertyResourceLoadException("Can't found properties:" + ENV_CONFIG_FILE);
		}
		
		InputStream is = null;
		try {
			is = url.openStream();
			properties.load(is);
			
			for (Map.Entry<Object, Object> entry : properties.entrySet()){
				env.put(entry.getKey().toString(), entry.getValue().toString());
			}
			
		} catch (IOException e) {
			// A read failure after the file was found is only printed, and env keeps any entries
			// copied before the error.
			System.out.println("Initialize environment configuration error,will be ingore!");
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
		
	public static void setEnvironment(Environment environment){
		for (Map.Entry<String, Object> entry : environment.entrySet()){
			// Values are stored as their toString() text so that the String cast in getProperty
			// holds.
			env.put(entry.getKey(), entry.getValue().toString());
		}
	}

	public static String getProperty(String key){
		String value = (String)env.get(key);
		// An env entry wins over a JVM system property with the same key, and null means neither
		// has one.
		return (value!=null)?value:System.getProperty(key);
	}
	
	private static ThreadLocal<Environment> CURRENT = new ThreadLocal<Environment>();
	
	/**设置当前运行环境信息*/
	public static void setCurrent(Environment environment){
		CURRENT.set(environment);
	}
	
	public static Environment getCurrent(){
		return CURRENT.get();
	}
	
	/**重置当前运行环境环境信息*/
	public static void resetCurrent(){
		CURRENT.set(null);	
	}
}
