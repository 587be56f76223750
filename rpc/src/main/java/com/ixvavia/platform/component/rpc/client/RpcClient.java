/*
 * Hands out client proxies for remote services and caches one per interface name and version in a
 * static map, so every caller gets the same proxy. The two-argument form looks up reference
 * configs prepared from the consumer XML. The four-argument form builds a direct reference on
 * demand through ConsumerRegistryManager.
 */
package com.ixvavia.platform.component.rpc.client;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.ixvavia.platform.component.rpc.ServiceReferenceException;
import com.ixvavia.platform.component.rpc.config.ConsumerRegistryManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RpcClient {
	/**
	 * Keys are "<interface>_<version>", for example "a.B_1.0.0"; values are the proxies returned
	 * by ReferenceConfig.get().
	 */
	private static Map<String,Object> references=new ConcurrentHashMap<String,Object>();
	private static final String DEFAULT_VERSION="1.0.0";
	
	/**
	 * 获取RPC服务代理，使用默认版本
	 * @param clazz
	 * @return
	 */
	public static <T> T getReference(Class<T> clazz){
		return getReference(clazz, DEFAULT_VERSION);
	}

	/**
	 * 获取RPC服务代理
	 * @param clazz
	 * @param version
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getReference(Class<T> clazz,String version){
		if(version==null){
			version=DEFAULT_VERSION;
		}
		String key=new StringBuilder(clazz.getName()).append("_").append(version).toString();
		// On a miss the proxy is created once through get() and stored; later calls return the
		// stored proxy without touching the config again.
		if(!references.containsKey(key)){
			ReferenceConfig reference=ConsumerRegistryManager.getReferenceConfig(clazz.getName(), version);
			if(reference==null){
				throw new ServiceReferenceException(new StringBuilder("Can't found service {").append(clazz.getName()).append("(version:").append(version).append(")} ").append(" in service-consumer.xml").toString());
			}
			references.put(key, reference.get());
		}
		return (T)references.get(key);
		
	}	
	/**
	 * The cache key holds only the class name and version, so once a proxy exists for that pair it
	 * is returned whatever appName and url are passed.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getReference(String appName,String url,Class<T> clazz,String version){
		if(version==null){
			version=DEFAULT_VERSION;
		}
		String key=new StringBuilder(clazz.getName()).append("_").append(version).toString();
		if(!references.containsKey(key)){
			ReferenceConfig reference=ConsumerRegistryManager.registryReference(appName,url,clazz.getName(), version);
			references.put(key, reference.get());
		}
		return (T)references.get(key);
		
	}	
}
