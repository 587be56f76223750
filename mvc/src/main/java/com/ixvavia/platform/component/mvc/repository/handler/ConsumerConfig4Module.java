/*
 * Builds RPC consumer references for one module from the consumer XML file, reading it through the
 * module's class loader. The constructor calls load, and afterLoad fills a registry config from
 * the RegistryConfig properties. It then creates one ReferenceConfig for each reference element
 * whose interface and version ConsumerRegistryManager does not yet hold. start schedules a watcher
 * that reruns afterLoad whenever the adapter reports that a refresh is required; stop shuts that
 * scheduler down.
 */
package com.ixvavia.platform.component.mvc.repository.handler;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.common.xml.XMLConfigAdapter;
import com.ixvavia.platform.component.common.xml.XMLConfigException;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.framework.Framework;
import com.ixvavia.platform.component.rpc.config.ConsumerRegistryManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

public class ConsumerConfig4Module extends XMLConfigAdapter {

	private static Logger logger = LoggerFactory
			.getLogger(ConsumerConfig4Module.class);

	private static final String PROPERTY_PROVIDERURL = "providerUrl";

	private static final String ELEMENT_REGISTRY_CONFIG = "RegistryConfig";
	private static final String ELEMENT_PROPERTY = "property";

	private static final String ELEMENT_REFERENCE_CONFIG = "ReferenceConfig";
	private static final String ELEMENT_REFERENCE = "reference";

	private static final String PROPERTY_INTERFACE = "interface";
	private static final String PROPERTY_VERSION = "version";
	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY_VALUE = "value";

	public static final String FILE_NAME = "ixvavia.platform.component.rpc.consumer.xml";

	/**
	 * A single thread runs the watcher, and because it is scheduled at a fixed rate, a slow check
	 * delays the next one rather than overlapping it.
	 */
	private ScheduledExecutorService scheduledExecutor = Executors
			.newScheduledThreadPool(1);
	private Module module;

	@Override
	protected ClassLoader getContextClassLoader() {
		// The constructor sets module before it calls load, so any use of this during loading
		// finds the module set.
		return module.getClassLoader();
	}

	@Override
	public String getFilename() {
		return FILE_NAME;
	}

	public ConsumerConfig4Module(Module module) {
		this.module = module;

		try {
			// An IOException is rethrown as the unchecked XMLConfigException, so a module whose
			// file can't be read gets no consumer object.
			load();
		} catch (IOException e) {
			throw new XMLConfigException(
					"Module ConfigurationAdapter: can't load " + getFilename(),
					e);
		}
	}

	@Override
	protected void afterLoad() {
		// A new ApplicationConfig named with the framework's app name is built on every run, each
		// watcher reload included.
		ApplicationConfig applicationConfig = new ApplicationConfig();
		applicationConfig.setName(Framework.getInstance().getAppConfiguration()
				.getAppName());

		RegistryConfig registryConfig = new RegistryConfig();
		// Properties are matched on their name attribute. Names other than address, username and
		// password are ignored, and if a name repeats, the last value wins.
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

		Element referenceConfigElement = findUniqueElement(ELEMENT_REFERENCE_CONFIG);
		Iterator<Element> referenceIterator = findElements(
				referenceConfigElement, ELEMENT_REFERENCE);
		while (referenceIterator.hasNext()) {
			Element referenceElement = referenceIterator.next();
			String interfaceClassName = findAttribute(referenceElement,
					PROPERTY_INTERFACE);
			// With no version attribute, interface "a.B" is registered under ("a.B", "1.0.0"). A
			// second element with version "2.0.0" gives a separate entry.
			String version = findAttribute(referenceElement, PROPERTY_VERSION);
			// No version means "1.0.0", as for the provider and RpcClient.
			if (version == null) {
				version = "1.0.0";
			}
			String providerUrl = findAttribute(referenceElement,
					PROPERTY_PROVIDERURL);
			try {

				// References already registered for the same interface and version are skipped. So
				// a reload adds new entries but never changes existing ones. A blank interface
				// name is skipped as well.
				if (ConsumerRegistryManager.containsKey(interfaceClassName,
						version) == false
						&& !StringUtils.isBlank(interfaceClassName)) {

					Class<?> interfaceClass = ClassUtils.forName(
							interfaceClassName, module.getClassLoader());
					ReferenceConfig<Object> reference = new ReferenceConfig<Object>();
					reference.setApplication(applicationConfig);
					reference.setRegistry(registryConfig);
					reference
							.setInterface(interfaceClass);
					if (StringUtils.isEmpty(providerUrl) == false) {
						// A providerUrl "P" gives the reference the direct URL "P/a.B", with the
						// interface name appended. Without one, only the registry config is set.
						reference.setUrl(providerUrl + "/"
								+ interfaceClassName);
					}
					reference.setVersion(version);
					ConsumerRegistryManager.setReferenceConfig(
							interfaceClassName, version, reference);
					logger.info("Reference service " + interfaceClassName
							+ "(version:" + version + ") success!");
				}
			} catch (Exception e) {
				// A failure for one reference, such as an interface the module loader can't find,
				// is printed, and the loop goes on to the next element.
				e.printStackTrace();
			}
		}
	}

	public void start() {

		// The first check runs 60 seconds after start, then one runs every second.
		scheduledExecutor.scheduleAtFixedRate(new ConsumerWatcher(), 60, 1,
				TimeUnit.SECONDS);
	}

	public void stop() {

		// After shutdown no further checks run, and the executor rejects new tasks, so start can't
		// be used again on this object.
		scheduledExecutor.shutdown();
	}

	private class ConsumerWatcher implements Runnable {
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
