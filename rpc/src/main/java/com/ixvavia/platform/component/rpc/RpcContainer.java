/*
 * Starts and stops the RPC layer as a pluggable container. Startup first gets and starts the
 * provider and consumer config adapters; getting each one loads its XML file, and starting it
 * begins its reload timer. It then scans the classes reachable from the context class loader for
 * @Service and exports each annotated interface once for every implementation class the class
 * repository lists. The application, registry and protocol settings for those exports come from
 * the provider adapter, so it is obtained before the scan. Stop shuts down both adapters' reload
 * timers.
 */
package com.ixvavia.platform.component.rpc;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.repository.AnnotationRepository;
import com.ixvavia.platform.component.common.repository.ClassRepository;
import com.ixvavia.platform.component.rpc.annotation.Service;
import com.ixvavia.platform.component.rpc.config.ConsumerConfigAdapter;
import com.ixvavia.platform.component.rpc.config.ProviderConfigAdapter;
import com.ixvavia.platform.component.rpc.config.ProviderRegistryManager;

import java.net.URLClassLoader;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Activate
public class RpcContainer implements Container {
	
	private Logger logger=LoggerFactory.getLogger(RpcContainer.class);

	/**
	 * Runs the steps in a fixed order: config adapters first, then annotation scan, then export of
	 * each annotated interface.
	 */
	@Override
	public void startup() {
		logger.info("Startup RPC container......");
		ProviderConfigAdapter.getInstance().start();
		ConsumerConfigAdapter.getInstance().start();
		// The cast assumes the context loader is a URLClassLoader; any other kind makes startup
		// throw ClassCastException here.
		URLClassLoader classLoader=(URLClassLoader)Thread.currentThread().getContextClassLoader();
		AnnotationRepository repository=new AnnotationRepository(classLoader);
		repository.scanAnnotation(new String[]{".*"});
		Class<?>[] classes=repository.getAnnotatedClasses(Service.class);
		ApplicationConfig applicationConfig=ProviderConfigAdapter.getInstance().getApplicationConfig();
		RegistryConfig registryConfig=ProviderConfigAdapter.getInstance().getRegistryConfig();
    	ProtocolConfig protocolConfig= ProviderConfigAdapter.getInstance().getProtocolConfig();

		for(Class<?> clazz:classes){
			// Only interfaces are exported; an annotated concrete class is logged as a warning and
			// skipped.
			if(clazz.isInterface()){
				List<String> implClasses=ClassRepository.getClassInfo(clazz.getName()).getImplementClasses();
				if(implClasses==null||implClasses.size()==0){
					logger.error(new StringBuilder("Can't found interface ").append(clazz.getName()).append(" implementation class!").toString());
					continue;
				}else{
					for(String impl:implClasses){
						// A null version lets exportService take it from the implementation's
						// @Version or fall back to "1.0.0"; a second implementation that resolves
						// to the same version is found already exported and is not exported again.
						ProviderRegistryManager.exportService(classLoader, applicationConfig, registryConfig, protocolConfig,
								clazz.getName(), impl, null);
					}
				}
			}else{
				logger.warn(new StringBuilder("Class ").append(clazz.getName()).append(" is not interface,will be ingore!").toString());
				continue;				
				
			}
		}
		logger.info("RPC Container startup finished!");
		
	}

	@Override
	public void stop() {
		
		// Shuts down the two reload timers only; services and references already set up are not
		// touched here.
		ProviderConfigAdapter.getInstance().stop();
		ConsumerConfigAdapter.getInstance().stop();
		logger.info("Stop RPC container.");
		
	}

	@Override
	public int index() {

		return 0;
	}

}
