/*
 * Returns cached service instances keyed by class name and version, building each one on first
 * request. For an interface it first asks RpcClient for a remote reference. If that fails with any
 * Throwable, it falls back to local implementation classes wrapped by ServiceProxyFactory, then
 * injects reference and persistence unit annotations into the result. A concrete class is
 * instantiated through AnnotationHelper.
 */
package com.ixvavia.platform.component.mvc.service.api;

import com.ixvavia.platform.component.common.repository.ClassRepository;
import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.exception.FrameworkException;
import com.ixvavia.platform.component.mvc.framework.AnnotationHelper;
import com.ixvavia.platform.component.mvc.service.internal.ServiceProxyFactory;
import com.ixvavia.platform.component.rpc.annotation.Version;
import com.ixvavia.platform.component.rpc.client.RpcClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
	
	private static Logger logger = LoggerFactory.getLogger(ServiceFactory.class);
	/**
	 * Keys are the class name, a dash and the version, for example com.example.Foo-1.0.0; null
	 * results are never stored, so a failed lookup is retried on the next call.
	 */
	private static Map<String, Object> INSTANCES = new ConcurrentHashMap<String, Object>();
	
	public static <T> T getService(Class<T> clazz) {
		// Uses version 1.0.0 when none is given.
		return getService(clazz,"1.0.0");
	}
	
	public static <T> T getService(Class<T> clazz,String version) {
		String key = clazz.getName() + "-" + version;
		if(!INSTANCES.containsKey(key)) {
			Object result = null;
			try {
				if(clazz.isInterface()) {
					result = getServiceByInterface(clazz,version);
				}else {
					result = getServiceByImplementation(clazz);
				}
			}catch(Exception e) {
				throw new FrameworkException("Get service " + clazz.getName() + " error!", e);
			}
			if(result != null)
				INSTANCES.put(key, result);
		}
		return (T)INSTANCES.get(key);
	}
	
	private static <T> T getServiceByInterface(Class<T> clazz,String version) throws Exception {
		Object referenceObject = null;
		try {
			referenceObject = RpcClient.getReference(clazz,version);
		}catch(Throwable t) {
			//查找本地实现类
			logger.info("Can't found reference " + clazz.getName() + "(version:"+version+") in service-consumer.xml ,use local implementation!");
			List<String> classes = ClassRepository.getClassInfo(clazz.getName()).getImplementClasses();
			//search by version
			for(String className : classes) {
				Class implClass = ClassUtils.forName(className,Thread.currentThread().getContextClassLoader());
				if(implClass.isAnnotationPresent(Version.class)) {
					Version ver =  (Version)implClass.getAnnotation(Version.class);
					if(ver.value().equals(version)) {
						logger.info("Get interface " + clazz.getName() + " provider " + className + "(version:"+version+")");
						referenceObject =  ServiceProxyFactory.getService(implClass);
					}
				}	
			}
			// Without a version match the first listed implementation is used; an empty list
			// leaves the reference null, and the exception below is thrown.
			if(referenceObject == null && classes.size() > 0) {
				String className = classes.get(0);//use default implementation
				logger.info("Get interface " + clazz.getName() + " default provider " + className );
				Class implClass = ClassUtils.forName(className,Thread.currentThread().getContextClassLoader());
				referenceObject =  ServiceProxyFactory.getService(implClass);
			}
		}
		if(referenceObject == null) {
			throw new FrameworkException("Can't found interface " + clazz.getName() + " provider(version:"+version+")" );
		}
		// Injection runs for both remote references and local proxies.
		AnnotationHelper.injectReferenceAnnotation(referenceObject);
		AnnotationHelper.injectPersistenceUnitAnnotation(referenceObject);
		return (T)referenceObject;
	}
	
	private static <T> T getServiceByImplementation(Class<T> implementationClass) throws Exception {
		return AnnotationHelper.newInstance(implementationClass);
	}
}
