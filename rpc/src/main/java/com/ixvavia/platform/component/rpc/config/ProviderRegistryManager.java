/*
 * Exports service implementations through Dubbo and records each export in a static map keyed by
 * "<interface>_<version>". ProviderConfigAdapter (from the provider XML) and RpcContainer (from
 * @Service scanning) both call exportService. Because they share the map, a second request for the
 * same interface and version returns the earlier ServiceConfig instead of exporting again.
 * exportService loads both classes through the given loader, resolves the version, creates one
 * implementation instance and exports it with the supplied application, registry and protocol
 * settings.
 */
package com.ixvavia.platform.component.rpc.config;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.MonitorConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.rpc.annotation.Version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务注册管理器
 *
 */
public class ProviderRegistryManager {
	private static Logger logger=LoggerFactory.getLogger(ProviderRegistryManager.class);
	private static Map<String,ServiceConfig> exportServices=new ConcurrentHashMap<String,ServiceConfig>();
	
	/**
	 * 服务注册缓存中是否包含该服务
	 * @param interfaceClass
	 * @param version
	 * @return
	 */
	public static boolean containsKey(String interfaceClass,String version){
		String key=new StringBuilder(interfaceClass).append("_").append(version).toString();
		return exportServices.containsKey(key);		
	}

	/**
	 * 返回服务注册缓存
	 * @return
	 */
	public static Map<String, ServiceConfig> getExportServices() {
		return exportServices;
	}
	/**
	 * Clears only the record; nothing here unexports the services, but a later exportService for
	 * the same key exports again.
	 */
	public static void reset(){
		exportServices.clear();
	}
	/**
	 * Returns the new or recorded ServiceConfig, or null when either name is blank or any step
	 * throws; errors are logged and not rethrown.
	 */
	@SuppressWarnings("unchecked")
	public static ServiceConfig exportService(ClassLoader classLoader,ApplicationConfig applicationConfig,RegistryConfig registryConfig,
			ProtocolConfig protocolConfig,String interfaceClassName,String implementationClassName,String version){
		if(StringUtils.isBlank(interfaceClassName)||StringUtils.isBlank(implementationClassName)){
			return null;
		}
		try{
			Class<?> interfaceClass=ClassUtils.forName(interfaceClassName,classLoader);
			Class<?> implementClass=ClassUtils.forName(implementationClassName, classLoader);
			// The version comes from the argument first, then the implementation's @Version, then
			// "1.0.0"; for example, a null argument with @Version("2.0") gives the key "a.B_2.0".
			if(version==null){
				version="1.0.0";
				if(implementClass.isAnnotationPresent(Version.class)){
					Version ver=implementClass.getAnnotation(Version.class);
					version=ver.value();
				}
			}
			String key=new StringBuilder(interfaceClassName).append("_").append(version).toString();
			// The check runs after the version is resolved, so a null argument still matches an
			// earlier export of the same resolved version.
			if(containsKey(interfaceClassName, version)){
				logger.info(new StringBuilder("Service ").append(interfaceClassName).append("(version:")
						.append(version).append(") has exported!").toString());
				return exportServices.get(key);
			}
			// Calls ClassUtils.newInstance with an empty argument array, which gives one
			// implementation instance for each export.
			Object instance = ClassUtils.newInstance(implementClass, new Object[0]);   
			ServiceConfig sc = new ServiceConfig();   
			sc.setApplication(applicationConfig);   
			sc.setRegistry(registryConfig); 
            sc.setProtocol(protocolConfig);   
			sc.setInterface(interfaceClass);   
			sc.setRef(instance);   
	        // Each export gets a default dubbo-protocol monitor at a fixed local address.
	        MonitorConfig mc=new MonitorConfig();
	        mc.setAddress("127.0.0.1:9090");
	        mc.setProtocol("dubbo");
	        mc.setDefault(true);
	        sc.setMonitor(mc);
			sc.setVersion(version);   
			// Export runs before the put, so a failed export leaves nothing cached and a later
			// call can try again.
			// Dubbo builds its wrapper in the context loader, which must see both classes.
			ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(classLoader);
			try {
				sc.export();
			} finally {
				Thread.currentThread().setContextClassLoader(contextLoader);
			}
			exportServices.put(key, sc);	   
			logger.info(new StringBuilder("Export Service ").append(interfaceClassName).append("(version:")
					.append(version).append(") success!").toString());
			return sc;
		}catch(Exception e){
			logger.error("Export service error!",e);
			return null;
		}		
	}	
}
