/*
 * Sets up RPC consumers and providers for each module as it loads and stops them on unload,
 * keeping both in maps keyed by module name. A consumer is built and started only if the module
 * loader finds the consumer XML, and a provider only if it finds the provider XML. With a
 * provider, the module is scanned for Service-annotated interfaces, and each is exported with its
 * first implementation class under version "1.0.0" using the provider's configs.
 */
package com.ixvavia.platform.component.mvc.repository.handler;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.module.ModuleEvent;
import com.ixvavia.platform.component.common.module.ModuleEventHandler;
import com.ixvavia.platform.component.common.module.ModuleLoadedEvent;
import com.ixvavia.platform.component.common.module.ModuleUnloadedEvent;
import com.ixvavia.platform.component.common.repository.AnnotationRepository;
import com.ixvavia.platform.component.common.repository.ClassRepository;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.rpc.annotation.Service;
import com.ixvavia.platform.component.rpc.config.ProviderRegistryManager;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Activate
public class RpcServiceRepositoryHandler implements ModuleEventHandler {

	private Logger logger = LoggerFactory.getLogger(RpcServiceRepositoryHandler.class);

	/**
	 * Both maps use the module name as key, and the unload branch looks objects up by that same
	 * name.
	 */
	private Map<String, ProviderConfig4Module> providers;
	private Map<String, ConsumerConfig4Module> consumers;

	public RpcServiceRepositoryHandler() {
		this.providers = new HashMap<String, ProviderConfig4Module>();
		this.consumers = new HashMap<String, ConsumerConfig4Module>();
	}

	@Override
	public void handle(ModuleEvent moduleEvent) {
		if (moduleEvent instanceof ModuleLoadedEvent) {
			Module module = moduleEvent.getModule();

			{
				ProviderConfig4Module provider = null;
				ConsumerConfig4Module consumer = null;

				// The file is looked up through the module loader before anything is built, so a
				// missing file is logged and skipped and the constructor is never reached.
				URL consumerUrl = module.getClassLoader().getResource(
						ConsumerConfig4Module.FILE_NAME);
				if (consumerUrl == null) {
					logger.warn("Can't found " + ConsumerConfig4Module.FILE_NAME
							+ " in module " + module.getName());
				} else {
					consumer = new ConsumerConfig4Module(module);
					// start only schedules the watcher.
					consumer.start();
					consumers.put(module.getName(), consumer);
				}

				URL providerUrl = module.getClassLoader().getResource(
						ProviderConfig4Module.FILE_NAME);
				if (providerUrl == null) {
					logger.warn("Can't found " + ProviderConfig4Module.FILE_NAME
							+ " in module " + module.getName());
					// Returning here also skips the Service scan and the final log. A module with
					// only a consumer file gets its consumer but exports no annotated services.
					return;
				}
				provider = new ProviderConfig4Module(module);
				provider.start();
				this.providers.put(module.getName(), provider);

				AnnotationRepository repository = new AnnotationRepository(
						module.getClassLoader());
				repository.scanAnnotation(module.getClasspathDirs());
				Class<?>[] classes = repository.getAnnotatedClasses(Service.class);
				for (Class<?> clazz : classes) {
					// Only interfaces are exported, and implementations are found in
					// ClassRepository by interface name. For implementations [A, B], a warning is
					// logged and A, the first, is exported.
					if (clazz.isInterface()) {
						List<String> implClasses = ClassRepository.getClassInfo(
								clazz.getName()).getImplementClasses();
						if (implClasses == null || implClasses.size() == 0) {
							logger.error("Can't found interface " + clazz.getName()
									+ " implementation class!");
							continue;
						}
						if (implClasses.size() > 1) {
							logger.warn("Interface " + clazz.getName()
									+ " has many service implementation");
						}

						// The version is fixed at "1.0.0", the same value the consumer uses when a
						// reference omits version. Unlike afterLoad, this path doesn't check
						// containsKey first.
						ProviderRegistryManager.exportService(module.getClassLoader(),
								provider.getApplicationConfig(),
								provider.getRegistryConfig(),
								provider.getProtocolConfig(), clazz.getName(),
								implClasses.get(0), "1.0.0");
					} else {
						logger.warn("Class " + clazz.getName()
								+ " is not interface,will be ingore!");
					}
				}

				logger.info("Loaded services repository in module(" + module.getName()
						+ ")");
			}
		} else if (moduleEvent instanceof ModuleUnloadedEvent) {

			// Unload stops whichever watchers exist for the name and drops them from the maps.
			// Nothing here unexports services or removes consumer references.
			String name = moduleEvent.getModule().getName();
			ProviderConfig4Module provider = providers.get(name);
			if (provider != null) {
				provider.stop();
				providers.remove(name);
			}
			ConsumerConfig4Module consumer = consumers.get(name);
			if (consumer != null) {
				consumer.stop();
				consumers.remove(name);
			}

			logger.info("Stopped services repository in module(" + name + ")");
		}
	}
}
