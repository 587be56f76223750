/*
 * Reads the provider XML file into Dubbo application, registry and protocol settings and exports
 * each listed service through ProviderRegistryManager. A single lazily created instance loads the
 * file the first time it is requested. RpcContainer also reads the three settings from it to
 * export @Service interfaces. afterLoad replaces the three config objects, then exports every
 * service element whose interface and version are not yet exported. After start, a one-thread
 * timer waits 60 seconds and then checks every second whether a refresh is required, rerunning
 * afterLoad if so; services already exported stay as they are.
 */
package com.ixvavia.platform.component.rpc.config;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.common.xml.XMLConfigAdapter;
import com.ixvavia.platform.component.common.xml.XMLConfigException;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

/**
 * provider配置文件适配器
 *
 */
public class ProviderConfigAdapter extends XMLConfigAdapter {
	private static final String ELEMENT_REGISTRY_CONFIG="RegistryConfig";
	private static final String ELEMENT_PROPERTY="property";
	private static final String ELEMENT_PROTOCOL_CONFIG="ProtocolConfig";
	private static final String ELEMENT_SERVICE_CONFIG="ServiceConfig";
	private static final String ELEMENT_SERVICE="service";
	private static final String PROPERTY_INTERFACE="interface";
	private static final String PROPERTY_IMPLEMENTATION="implementation";
	private static final String PROPERTY_VERSION="version";
	private static final String PROPERTY_NAME="name";
	private static final String PROPERTY_VALUE="value";
	/**
	 * Set only inside synchronized getInstance; a constructor that throws leaves it null, so the
	 * next call tries again.
	 */
	private static ProviderConfigAdapter INSTANCE;
	/**
	 * Single worker for ProviderWatcher; once stop shuts it down, the executor rejects any later
	 * scheduling.
	 */
	private ScheduledExecutorService scheduledExecutor=Executors.newScheduledThreadPool(1);
    
	/**
	 * Replaced on each afterLoad; the getters return the latest objects, while services already
	 * exported keep the ones they were built with.
	 */
	private ApplicationConfig applicationConfig;
	private RegistryConfig registryConfig;
	private ProtocolConfig protocolConfig;
    private static final String PROVIDER_FILE_NAME="ixvavia.platform.component.rpc.provider.xml";

	@Override
	public String getFilename() {
		// Gives "<home>/conf/ixvavia.platform.component.rpc.provider.xml" when the home
		// property is set and not blank. Otherwise it gives the bare file name.
		String serverHome=EnvironmentHolder.getProperty("com.ixvavia.platform.home");
		if(StringUtils.isNotNullAndBlank(serverHome)){
			return   new StringBuilder(serverHome).append("/conf/").append(PROVIDER_FILE_NAME).toString();
		}
		return PROVIDER_FILE_NAME;
	}
    public RegistryConfig getRegistryConfig(){
    	return this.registryConfig;
    	
    }
    public ApplicationConfig getApplicationConfig(){
    	
    	return this.applicationConfig;
    	
    }
    public ProtocolConfig getProtocolConfig(){
    	return this.protocolConfig;
    	
    }
	/**
	 * Load failures become XMLConfigException carrying the resolved file name.
	 */
	private ProviderConfigAdapter(){
		try{
			this.load();
		}catch(IOException e){
			throw new XMLConfigException(new StringBuilder("Can not load ").append(this.getFilename()).toString(),e);
			
		}
	}
	
	public static synchronized ProviderConfigAdapter getInstance(){
		if(INSTANCE==null){
			INSTANCE=new ProviderConfigAdapter();
			
		}
		return INSTANCE;
		
	}

	@Override
	protected void afterLoad() {
		applicationConfig= new ApplicationConfig();   
		applicationConfig.setName(EnvironmentHolder.getProperty("com.ixvavia.platform.appname"));
		registryConfig=new RegistryConfig();
		Element registryConfigElement=findUniqueElement(ELEMENT_REGISTRY_CONFIG);
		Iterator<Element> propertyIterator=findElements(registryConfigElement,ELEMENT_PROPERTY);
		while(propertyIterator.hasNext()){
			Element propertyElement=propertyIterator.next();
			// Only address, username and password are read; other names are ignored, and a
			// repeated name keeps its last value.
			if("address".equals(findAttribute(propertyElement,PROPERTY_NAME))){
				registryConfig.setAddress(findAttribute(propertyElement,PROPERTY_VALUE));
			}else if("username".equals(findAttribute(propertyElement,PROPERTY_NAME))){
				registryConfig.setUsername(findAttribute(propertyElement,PROPERTY_VALUE));
			}else if("password".equals(findAttribute(propertyElement,PROPERTY_NAME))){
				registryConfig.setPassword(findAttribute(propertyElement,PROPERTY_VALUE));
			}
			
		}
		// Reads three protocol properties: name, port and threads; port and threads are read
		// through findIntegerAttribute as integers.
		protocolConfig=new ProtocolConfig();
		Element protocolConfigElement=findUniqueElement(ELEMENT_PROTOCOL_CONFIG);
		propertyIterator=findElements(protocolConfigElement,ELEMENT_PROPERTY);
		while(propertyIterator.hasNext()){
			Element propertyElement=propertyIterator.next();
			if("name".equals(findAttribute(propertyElement,PROPERTY_NAME))){
				protocolConfig.setName(findAttribute(propertyElement,PROPERTY_VALUE));
			}else if("port".equals(findAttribute(propertyElement,PROPERTY_NAME))){
				protocolConfig.setPort(findIntegerAttribute(propertyElement,PROPERTY_VALUE));
			}else if("threads".equals(findAttribute(propertyElement,PROPERTY_NAME))){
				protocolConfig.setThreads(findIntegerAttribute(propertyElement,PROPERTY_VALUE));
			}
			
		}
		Element serviceConfigElement=findUniqueElement(ELEMENT_SERVICE_CONFIG);
		Iterator<Element> serviceIterator=findElements(serviceConfigElement,ELEMENT_SERVICE);
		while(serviceIterator.hasNext()){
			Element serviceElement=serviceIterator.next();
			String interfaceClassName=findAttribute(serviceElement,PROPERTY_INTERFACE);
			String implementationClassName=findAttribute(serviceElement,PROPERTY_IMPLEMENTATION);
			// A missing version stays null here, so the check below looks up "<interface>_null";
			// exportService never stores that key for a null version, so it resolves the real
			// version itself and returns the earlier export if one exists.
			String version=findAttribute(serviceElement,PROPERTY_VERSION);
			//如果已经暴露过，则直接跳过
			if(ProviderRegistryManager.containsKey(interfaceClassName, version)){
				continue;
			}
			// On reloads this is the timer thread's context loader, not the loader of the thread
			// that first called getInstance.
			ProviderRegistryManager.exportService(Thread.currentThread().getContextClassLoader(), applicationConfig, registryConfig, 
					protocolConfig, interfaceClassName, implementationClassName,version);
			
		
		}
		
	}
	/**
	 * Must be called after getInstance; a second call adds a second watcher.
	 */
	public void start(){
		scheduledExecutor.scheduleAtFixedRate(new ProviderWatcher(), 60, 1, TimeUnit.SECONDS);

	}
	public void stop(){
		scheduledExecutor.shutdown();
	}
	/**
	 * Runs on the timer thread, so afterLoad can replace the three configs while RpcContainer is
	 * reading them through the getters.
	 */
	private class ProviderWatcher implements Runnable{
		
		public void run(){
			// A reload that fails is printed; the watcher keeps running for later changes.
			try{
				if(isRefreshRequired()){
					ProviderConfigAdapter.this.afterLoad();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}	
	}
	
	

	
	
}
