/*
 * Reads a module's RPC provider XML file and exports the services it lists. The constructor keeps
 * the module and calls load. afterLoad rebuilds the application, registry and protocol configs in
 * fields the getters expose. It then calls ProviderRegistryManager.exportService for each service
 * element whose interface and version isn't registered yet. start schedules a watcher that reruns
 * afterLoad when the adapter reports a refresh is required; stop ends it.
 * RpcServiceRepositoryHandler reads the three configs to export Service-annotated interfaces with
 * the same settings.
 */
package com.ixvavia.platform.component.mvc.repository.handler;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.xml.XMLConfigAdapter;
import com.ixvavia.platform.component.common.xml.XMLConfigException;
import com.ixvavia.platform.component.mvc.framework.Framework;
import com.ixvavia.platform.component.rpc.config.ProviderRegistryManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

@Activate
public class ProviderConfig4Module extends XMLConfigAdapter {

	private static final String ELEMENT_REGISTRY_CONFIG = "RegistryConfig";
	private static final String ELEMENT_PROPERTY = "property";

	private static final String ELEMENT_PROTOCOL_CONFIG = "ProtocolConfig";

	private static final String ELEMENT_SERVICE_CONFIG = "ServiceConfig";
	private static final String ELEMENT_SERVICE = "service";

	private static final String PROPERTY_INTERFACE = "interface";
	private static final String PROPERTY_IMPLEMENTATION = "implementation";
	private static final String PROPERTY_VERSION = "version";

	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY_VALUE = "value";

	public static final String FILE_NAME = "ixvavia.platform.component.rpc.provider.xml";

	/**
	 * A single thread runs the watcher at a fixed rate, so checks never overlap.
	 */
	private ScheduledExecutorService scheduledExecutor = Executors
			.newScheduledThreadPool(1);
	private Module module;

	@Override
	protected ClassLoader getContextClassLoader() {
		return module.getClassLoader();
	}

	@Override
	public String getFilename() {
		return FILE_NAME;
	}

	/**
	 * module is set before load is called, so getContextClassLoader and getClassLoader find it
	 * during loading.
	 */
	public ProviderConfig4Module(Module module) {
		this.module = module;

		try {
			load();
		} catch (IOException e) {
			// An IOException while loading becomes an unchecked XMLConfigException naming the
			// file, so construction fails.
			throw new XMLConfigException("Can not load " + getFilename(), e);
		}
	}

	protected String getAppName() {
		// The name is read from the framework each time afterLoad runs.
		return Framework.getInstance().getAppConfiguration().getAppName();
	}

	protected ClassLoader getClassLoader() {
		return module.getClassLoader();
	}

	/**
	 * These stay null until afterLoad first runs. Each run replaces them with new objects, so a
	 * caller that saved an object from a getter keeps the older one.
	 */
	ApplicationConfig applicationConfig;
	RegistryConfig registryConfig;
	ProtocolConfig protocolConfig;

	public ApplicationConfig getApplicationConfig() {
		return applicationConfig;
	}

	public RegistryConfig getRegistryConfig() {
		return registryConfig;
	}

	public ProtocolConfig getProtocolConfig() {
		return protocolConfig;
	}

	@Override
	protected void afterLoad() {

		applicationConfig = new ApplicationConfig();
		applicationConfig.setName(getAppName());

		registryConfig = new RegistryConfig();
		// The registry properties are matched as in the consumer: only address, username and
		// password are used, and a repeated name leaves its last value.
		Element registryConfigElement = findUniqueElement(ELEMENT_REGISTRY_CONFIG);
		Iterator<Element> propertyIterator = findElements(
				registryConfigElement, ELEMENT_PROPERTY);
		while (propertyIterator.hasNext()) {
			Element propertyElement = propertyIterator.next();
			if ("address".equals(findAttribute(propertyElement, PROPERTY_NAME))) {
				registryConfig.setAddress(findAttribute(propertyElement,
						PROPERTY_VALUE));
			} else if ("username".equals(findAttribute(propertyElement,
					PROPERTY_NAME))) {
				registryConfig.setUsername(findAttribute(propertyElement,
						PROPERTY_VALUE));
			} else if ("password".equals(findAttribute(propertyElement,
					PROPERTY_NAME))) {
				registryConfig.setPassword(findAttribute(propertyElement,
						PROPERTY_VALUE));
			}
		}

		protocolConfig = new ProtocolConfig();
		Element protocolConfigElement = findUniqueElement(ELEMENT_PROTOCOL_CONFIG);
		// The same iterator variable is reused for the ProtocolConfig properties.
		propertyIterator = findElements(protocolConfigElement, ELEMENT_PROPERTY);
		while (propertyIterator.hasNext()) {
			Element propertyElement = propertyIterator.next();
			if ("name".equals(findAttribute(propertyElement, PROPERTY_NAME))) {
				protocolConfig.setName(findAttribute(propertyElement,
						PROPERTY_VALUE));
			} else if ("port".equals(findAttribute(propertyElement,
					PROPERTY_NAME))) {
				// Port and threads are parsed as integers, so a property named port with value
				// 20880 sets port 20880.
				protocolConfig.setPort(findIntegerAttribute(propertyElement,
						PROPERTY_VALUE));
			} else if ("threads".equals(findAttribute(propertyElement,
					PROPERTY_NAME))) {
				protocolConfig.setThreads(findIntegerAttribute(propertyElement,
						PROPERTY_VALUE));
			}
		}

		Element serviceConfigElement = findUniqueElement(ELEMENT_SERVICE_CONFIG);
		Iterator<Element> serviceIterator = findElements(serviceConfigElement,
				ELEMENT_SERVICE);
		while (serviceIterator.hasNext()) {
			Element serviceElement = serviceIterator.next();
			String interfaceClassName = findAttribute(serviceElement,
					PROPERTY_INTERFACE);
			String implementationClassName = findAttribute(serviceElement,
					PROPERTY_IMPLEMENTATION);
			// A missing version is passed on as null here and is not replaced by "1.0.0".
			String version = findAttribute(serviceElement, PROPERTY_VERSION);
			// 已经导出的服务将不再重复导出
			if (ProviderRegistryManager.containsKey(interfaceClassName, version) == false) {
				// Every export in one run shares the three config objects just built. An exception
				// from exportService isn't caught here, so it ends the loop for the remaining
				// services; under the watcher it is printed.
				ProviderRegistryManager.exportService(getClassLoader(),
						applicationConfig, registryConfig, protocolConfig,
						interfaceClassName, implementationClassName, version);
			}
		}
	}

	public void start() {

		// The first check comes 60 seconds after start, then one runs every second.
		scheduledExecutor.scheduleAtFixedRate(new ProviderWatcher(), 60, 1,
				TimeUnit.SECONDS);
	}

	public void stop() {

		// After shutdown no more checks run, and the executor rejects new tasks.
		scheduledExecutor.shutdown();
	}

	private class ProviderWatcher implements Runnable {
		@Override
		public void run() {

			// A reload that fails is printed; the watcher keeps running for later changes.
			try {
				if (isRefreshRequired()) {
					afterLoad();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
