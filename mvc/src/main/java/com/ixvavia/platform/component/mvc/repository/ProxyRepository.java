/*
 * A static cache of generated proxy classes, looked up first by module name and then by action
 * class name. getProxy returns null when either level is missing, and remove drops a module's
 * whole map at once.
 */
package com.ixvavia.platform.component.mvc.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyRepository {
	private static Map<String,Map<String,Class>> repository = new ConcurrentHashMap<String, Map<String,Class>>();

	public static Class getProxy(String moduleName,String actionClass){
		Map<String,Class> moduleMap = repository.get(moduleName);
		if(moduleMap != null){
			return moduleMap.get(actionClass);
		}
		return null;
	}
	
	public static void registerProxy(String moduleName,String actionClass,Class proxyClass){
		Map<String,Class> moduleMap = repository.get(moduleName);
		if(moduleMap != null){
			// The first registration for an action class wins; later calls with the same names
			// leave the cached proxy unchanged.
			if(!moduleMap.containsKey(actionClass)){
				moduleMap.put(actionClass, proxyClass);
			}
		}else{
			moduleMap = new HashMap<String, Class>();
			moduleMap.put(actionClass, proxyClass);
			repository.put(moduleName,moduleMap);
		}
	}
	
	public static void remove(String moduleName){
		repository.remove(moduleName);
	}
	
}
