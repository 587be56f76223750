/*
 * Loads named implementations of an SPI interface from META-INF/extensions resource files and
 * caches them. getExtensionLoader keeps one loader per type in a static map. The first lookup of
 * any name parses every matching resource once into an ordered name-to-class map. getExtension
 * then creates one instance per name with the no-argument constructor and reuses it, and
 * getDefaultExtension picks its result from the same map. Each lazily built cache is guarded by
 * double-checked locking.
 */
package com.ixvavia.platform.component.common.extension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扩展点加载器.<br>
 * Reads every resource META-INF/extensions/&lt;SPI type name&gt; visible to the class loader
 * (lines name=implementation class, # comments), keeps one lazily created instance per name.
 */
public class ExtensionLoader<T> {

	private static final Logger logger = LoggerFactory.getLogger(ExtensionLoader.class);

	private static final String EXTENSION_DIRECTORY = "META-INF/extensions/";

	/**
	 * One loader per SPI type, shared by all callers for as long as this class stays loaded.
	 */
	private static final Map<Class<?>, ExtensionLoader<?>> LOADERS = new ConcurrentHashMap<Class<?>, ExtensionLoader<?>>();

	private final Class<T> type;

	/**
	 * volatile so that the unlocked read in getExtensionClasses sees a map that another thread has
	 * fully built and published.
	 */
	private volatile Map<String, Class<?>> extensionClasses;

	private final Map<String, T> instances = new ConcurrentHashMap<String, T>();

	private ExtensionLoader(Class<T> type) {
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	public static <T> ExtensionLoader<T> getExtensionLoader(Class<T> type) {
		if (type == null) {
			throw new ExtensionLoadException("Extension type is null");
		}
		ExtensionLoader<T> loader = (ExtensionLoader<T>) LOADERS.get(type);
		if (loader == null) {
			synchronized (LOADERS) {
				// The second lookup inside the lock stops two threads that both passed the first
				// null check from each registering their own loader.
				loader = (ExtensionLoader<T>) LOADERS.get(type);
				if (loader == null) {
					loader = new ExtensionLoader<T>(type);
					LOADERS.put(type, loader);
				}
			}
		}
		return loader;
	}

	/**
	 * Registered names in registration order, never null.
	 */
	public Set<String> getSupportedExtensions() {
		return Collections.unmodifiableSet(getExtensionClasses().keySet());
	}

	public T getExtension(String name) {
		T instance = instances.get(name);
		if (instance == null) {
			Class<?> clazz = getExtensionClasses().get(name);
			// An unknown name fails before the lock is taken and is never cached, so every later
			// call with it fails again.
			if (clazz == null) {
				throw new ExtensionLoadException("Not found extension " + name + " of spi " + type.getName());
			}
			synchronized (instances) {
				instance = instances.get(name);
				if (instance == null) {
					try {
						// Needs an accessible no-argument constructor; anything it throws,
						// including errors raised in the constructor, is wrapped below.
						instance = type.cast(clazz.newInstance());
					} catch (Throwable e) {
						throw new ExtensionLoadException("Can't create extension " + name + " of spi "
								+ type.getName() + ": " + clazz.getName(), e);
					}
					instances.put(name, instance);
				}
			}
		}
		return instance;
	}

	/**
	 * The implementation annotated with Activate, else the one the SPI value names, else null.
	 */
	public T getDefaultExtension() {
		Map<String, Class<?>> classes = getExtensionClasses();
		for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
			// The first annotated class in registration order wins, so with two annotated classes
			// the one from the earlier line or resource file is returned.
			if (entry.getValue().isAnnotationPresent(Activate.class)) {
				return getExtension(entry.getKey());
			}
		}
		SPI spi = type.getAnnotation(SPI.class);
		// The SPI value is used only when it is non-empty and registered; otherwise the result is
		// null, not an exception.
		if (spi != null && spi.value().length() > 0 && classes.containsKey(spi.value())) {
			return getExtension(spi.value());
		}
		return null;
	}

	private Map<String, Class<?>> getExtensionClasses() {
		if (extensionClasses == null) {
			synchronized (this) {
				if (extensionClasses == null) {
					extensionClasses = loadExtensionClasses();
				}
			}
		}
		return extensionClasses;
	}

	private ClassLoader getClassLoader() {
		// The thread's context loader comes first, so the resource files it can see are found; the
		// loader of this class is the fallback.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ExtensionLoader.class.getClassLoader();
	}

	private Map<String, Class<?>> loadExtensionClasses() {
		Map<String, Class<?>> classes = new LinkedHashMap<String, Class<?>>();
		ClassLoader loader = getClassLoader();
		String fileName = EXTENSION_DIRECTORY + type.getName();
		Enumeration<URL> urls;
		try {
			urls = loader.getResources(fileName);
		} catch (IOException e) {
			throw new ExtensionLoadException("Can't read " + fileName, e);
		}
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Comments are cut before trimming, e.g. "  http = a.B  # note" becomes "http
					// = a.B", then splits at the first '=' into name "http" and class "a.B". index
					// <= 0 drops blank lines, lines without '=' and lines that start with '='.
					int index = line.indexOf('#');
					if (index >= 0) {
						line = line.substring(0, index);
					}
					line = line.trim();
					index = line.indexOf('=');
					if (line.length() == 0 || index <= 0) {
						continue;
					}
					String name = line.substring(0, index).trim();
					String className = line.substring(index + 1).trim();
					// The first registration of a name wins, across lines and across resource
					// files in getResources order; later duplicates are dropped silently.
					if (classes.containsKey(name)) {
						continue;
					}
					try {
						// The class is loaded but not initialized; its static initializers run
						// only when getExtension first instantiates it.
						Class<?> clazz = Class.forName(className, false, loader);
						// A class that does not implement the SPI type is logged and skipped
						// rather than failing the whole load.
						if (!type.isAssignableFrom(clazz)) {
							logger.error("Extension " + className + " is not a subtype of " + type.getName());
							continue;
						}
						classes.put(name, clazz);
					} catch (Throwable e) {
						logger.error("Can't load extension " + name + "=" + className + " of spi " + type.getName(), e);
					}
				}
			} catch (IOException e) {
				// A resource that can't be read is logged, and the remaining resources are still
				// read.
				logger.error("Can't read extension file " + url, e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		return classes;
	}
}
