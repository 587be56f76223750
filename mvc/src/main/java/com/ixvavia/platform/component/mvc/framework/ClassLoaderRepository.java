package com.ixvavia.platform.component.mvc.framework;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The framework's class loader: the parent of every module's loader, so the classes a module
 * exports (@Exported) are found here by all other modules.
 */
public class ClassLoaderRepository extends URLClassLoader {

	private Map<String, Class<?>> exportedClasses = new ConcurrentHashMap<String, Class<?>>();

	public ClassLoaderRepository(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/**
	 * A class exported again (a reloaded module) replaces the earlier one.
	 */
	public void addExportedClass(String moduleName, Class<?> clazz) {
		exportedClasses.put(clazz.getName(), clazz);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		Class<?> clazz = exportedClasses.get(name);
		if (clazz != null) {
			return clazz;
		}
		return super.findClass(name);
	}
}
