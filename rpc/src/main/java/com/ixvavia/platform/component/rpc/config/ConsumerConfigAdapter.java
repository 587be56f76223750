/*
 * Reads the consumer XML file into Dubbo reference configs and stores them in
 * ConsumerRegistryManager, where RpcClient looks them up. A single lazily created instance loads
 * the file the first time it is requested. afterLoad builds one application config and one
 * registry config, then one ReferenceConfig for each reference element whose interface and version
 * are not yet registered. After start, a one-thread timer waits 60 seconds and then checks every
 * second whether a refresh is required, rerunning afterLoad if so. Entries already registered are
 * kept, so a reload only adds new interface and version pairs. stop ends the timer.
 */
package com.ixvavia.platform.component.rpc.config;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * consumer配置文件适配器
 *
 */
public class ConsumerConfigAdapter extends XMLConfigAdapter {
	private static Logger logger=LoggerFactory.getLogger(ConsumerConfigAdapter.class);
	private static final String PROPERTY_PROVIDERURL="providerUrl";
	private static final String ELEMENT_REGISTRY_CONFIG="RegistryConfig";
	private static final String ELEMENT_PROPERTY="property";
	private static final String ELEMENT_REFERENCE_CONFIG="ReferenceConfig";
	private static final String ELEMENT_REFERENCE="reference";
	private static final String PROPERTY_INTERFACE="interface";
	private static final String PROPERTY_VERSION="version";
	private static final String PROPERTY_NAME="name";
	private static final String PROPERTY_VALUE="value";
	/**
	 * Set only inside synchronized getInstance; if loading throws in the constructor, the
	 * assignment never happens, so the next call tries again.
	 */
	private static ConsumerConfigAdapter INSTANCE;
	/**
	 * Single worker for ConsumerWatcher; once stop shuts it down, the executor rejects any later
	 * scheduling.
	 */
	private ScheduledExecutorService scheduledExecutor=Executors.newScheduledThreadPool(1);
    private static final String CONSUMER_FILE_NAME="ixvavia.platform.component.rpc.consumer.xml";

	/**
	 * Gives "<home>/conf/ixvavia.platform.component.rpc.consumer.xml" when the home property is
	 * set and not blank. Otherwise it gives the bare file name.
	 */
	@Override
	public String getFilename() {
		String serverHome=EnvironmentHolder.getProperty("com.ixvavia.platform.home");
		if(StringUtils.isNotNullAndBlank(serverHome)){
			return   new StringBuilder(serverHome).append("/conf/").append(CONSUMER_FILE_NAME).toString();
		}
		return CONSUMER_FILE_NAME;
	}
	/**
	 * Load failures become XMLConfigException carrying the resolved file name.
	 */
	private ConsumerConfigAdapter(){
		try{
			load();
		}catch(IOException e){
			throw new XMLConfigException(new StringBuilder("Core ConfigurationAdapter: can't load ").append(this.getFilename()).toString(),e);
		}
	}
	public static synchronized ConsumerConfigAdapter getInstance(){
		if(INSTANCE==null){
			INSTANCE=new ConsumerConfigAdapter();
		}
		return INSTANCE;
	}

	@Override
	protected void afterLoad() {
		// A new application config and registry config are built on every run; new references get
		// these, while references from earlier runs keep the objects they were given.
		ApplicationConfig applicationConfig = new ApplicationConfig();   
		applicationConfig.setName(EnvironmentHolder.getProperty("com.ixvavia.platform.appname"));   
		RegistryConfig registryConfig = new RegistryConfig();
		Element registryConfigElement= findUniqueElement(ELEMENT_REGISTRY_CONFIG);
		Iterator<Element> propertyIterator=findElements(registryConfigElement,ELEMENT_PROPERTY);
		while(propertyIterator.hasNext()){
			Element propertyElement=propertyIterator.next();
			// Property names other than address, username and password are ignored; a repeated
			// name overwrites the earlier value.
			if("address".equals(this.findAttribute(propertyElement, PROPERTY_NAME))){
				registryConfig.setAddress(this.findAttribute(propertyElement, PROPERTY_VALUE));  
			}else if("username".equals(this.findAttribute(propertyElement, PROPERTY_NAME))){
				registryConfig.setUsername(this.findAttribute(propertyElement, PROPERTY_VALUE)); 
			}else if("password".equals(this.findAttribute(propertyElement, PROPERTY_NAME))){
				registryConfig.setPassword(this.findAttribute(propertyElement, PROPERTY_VALUE)); 
			}
		}
		Element referenceConfigElement=findUniqueElement(ELEMENT_REFERENCE_CONFIG);
		Iterator<Element> referenceIterator=findElements(referenceConfigElement,ELEMENT_REFERENCE);
		while(referenceIterator.hasNext()){
			Element referenceElement=referenceIterator.next();
			String interfaceClassName=findAttribute(referenceElement,PROPERTY_INTERFACE);
			String version=findAttribute(referenceElement,PROPERTY_VERSION);
			// No version means "1.0.0", as for the provider and RpcClient.
			if(version==null){
				version="1.0.0";
			}
			String providerUrl=this.findAttribute(referenceElement, PROPERTY_PROVIDERURL);
			try{
				//如果已经引用过，则直接跳过
				if(ConsumerRegistryManager.containsKey(interfaceClassName, version)){
					continue;
					
				}

				// Elements with a missing or blank interface attribute are skipped without
				// logging.
				if(StringUtils.isNullOrBlank(interfaceClassName)){
					continue;
				}
				ReferenceConfig reference = new ReferenceConfig();  
				reference.setApplication(applicationConfig);  
				reference.setRegistry(registryConfig);  
				// With a provider URL the reference connects directly to
				// "<providerUrl>/<interface>", for example "<providerUrl>/a.B"; without one, Dubbo
				// finds providers through the registry.
				if(StringUtils.isNotNullAndBlank(providerUrl)){
					reference.setUrl(new StringBuilder(providerUrl).append("/").append(interfaceClassName).toString()); 
				}
				reference.setInterface(interfaceClassName);  
				reference.setVersion(version);
				// Only the config is stored here; the proxy is created later, when RpcClient calls
				// ReferenceConfig.get().
				ConsumerRegistryManager.setReferenceConfig(interfaceClassName, version, reference);	
				logger.info(new StringBuilder("Reference service ").append(interfaceClassName).append("(version:")
						.append(version).append(") success!").toString());
				
				
			}catch(Exception e){
				e.printStackTrace();
				
			}

		}
		
	}
	/**
	 * Must be called after getInstance; calling it twice schedules two watchers on the same
	 * thread.
	 */
	public void start(){
		scheduledExecutor.scheduleAtFixedRate(new ConsumerWatcher(), 60, 1, TimeUnit.SECONDS);

	}
	public void stop(){
		scheduledExecutor.shutdown();
	}
	/**
	 * Runs on the timer thread and calls afterLoad directly, so the registry can gain entries
	 * while RpcClient reads it.
	 */
	private class ConsumerWatcher implements Runnable{
		
		public void run(){
			// A reload that fails is printed; the watcher keeps running for later changes.
			try{
				if(isRefreshRequired()){
					ConsumerConfigAdapter.this.afterLoad();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}	
	}
}
