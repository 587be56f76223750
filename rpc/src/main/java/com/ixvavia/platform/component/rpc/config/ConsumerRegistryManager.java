/*
 * Static registry of Dubbo ReferenceConfig objects keyed by "<interface>_<version>".
 * ConsumerConfigAdapter fills it from the consumer XML, and RpcClient reads from it.
 * registryReference instead builds an entry on demand from an application name and URL. All
 * members share one ConcurrentHashMap, so the same key returns the same config whichever path
 * created it.
 */
package com.ixvavia.platform.component.rpc.config;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.MonitorConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务引用注册管理器
 *
 */
public class ConsumerRegistryManager {

	/**
	 * For example, interface "a.B" with version "1.0.0" gives the key "a.B_1.0.0"; a null version
	 * is appended as the text "null".
	 */
	private static Map<String,ReferenceConfig> referenceConfigs=new ConcurrentHashMap<String, ReferenceConfig>();
	
	/**
	 * 获取服务引用配置
	 * @param interfaceClass 服务引用类名
	 * @param version 服务版本
	 * @return
	 */
	public static ReferenceConfig getReferenceConfig(String interfaceClass,String version){
		String key=new StringBuilder(interfaceClass).append("_").append(version).toString();
		return referenceConfigs.get(key);
	}
	
	/**
	 * Reference配置是否已经加载
	 * @param interfaceClass
	 * @param version
	 * @return
	 */
	public static boolean containsKey(String interfaceClass,String version){
		String key=new StringBuilder(interfaceClass).append("_").append(version).toString();
		return referenceConfigs.containsKey(key);		
	}

	/**
	 * 设置Reference配置
	 * @param interfaceClass
	 * @param version
	 * @param config
	 */
	public static void setReferenceConfig(String interfaceClass,String version,ReferenceConfig config){
		String key=new StringBuilder(interfaceClass).append("_").append(version).toString();
		referenceConfigs.put(key,config);
		
	}
	/**
	 * After a clear, the consumer adapter's next afterLoad registers every listed reference again,
	 * because its skip check no longer finds them.
	 */
	public static void clear(){
		referenceConfigs.clear();
	}
	/**
	 * When the key is already present, returns the existing config unchanged and ignores the
	 * appName and url given.
	 */
	public static ReferenceConfig registryReference(String appName,String url,String interfaceClass,String version){
		String key=new StringBuilder(interfaceClass).append("_").append(version).toString();
		if(!referenceConfigs.containsKey(key)){
			ReferenceConfig reference = new ReferenceConfig();  
			ApplicationConfig applicationConfig = new ApplicationConfig();   
			applicationConfig.setName(appName);
			RegistryConfig registryConfig=new RegistryConfig();
			// Dubbo reads the registry address "N/A" as no registry, so the reference reaches the
			// provider only through the url set below.
			registryConfig.setAddress("N/A");
			reference.setApplication(applicationConfig);  
			reference.setRegistry(registryConfig);  
			if(!StringUtils.isEmpty(url)){
				reference.setUrl(new StringBuilder(url).append("/").append(interfaceClass).toString()); 
			}
			reference.setInterface(interfaceClass);  
			reference.setVersion(version);
			// Each new reference gets a default dubbo-protocol monitor at a fixed local address.
			MonitorConfig mc=new MonitorConfig();
			mc.setAddress("127.0.0.1:9090");
			mc.setProtocol("dubbo");
			mc.setDefault(true);
			reference.setMonitor(mc);
			referenceConfigs.put(key, reference);
			
		}
		return referenceConfigs.get(key);
		
		
	}
}
