/*
 * Runs one process-wide framework object that boots and shuts down the platform. The first
 * getInstance call builds it and installs its class-loader repository as that thread's context
 * class loader. start launches the Container extensions in ascending index order, registers the
 * FrameworkListener extensions and creates and starts the system module. It then loads each
 * subdirectory of the modules directory as a Module and fires a started event. stop notifies each
 * module, fires a stopped event, stops the containers and swaps in a fresh event manager;
 * loadClass searches the repository first and then each module's class loader.
 */
package com.ixvavia.platform.component.mvc.framework;

import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.module.ModuleUnloadedEvent;
import com.ixvavia.platform.component.common.utils.FileFilterUtils;
import com.ixvavia.platform.component.common.utils.FileUtils;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.Constants;
import com.ixvavia.platform.component.mvc.config.AppConfiguration;
import com.ixvavia.platform.component.mvc.event.FrameworkStartedEvent;
import com.ixvavia.platform.component.mvc.event.FrameworkStoppedEvent;
import com.ixvavia.platform.component.mvc.exception.FrameworkException;
import com.ixvavia.platform.component.mvc.listener.FrameworkListener;
import com.ixvavia.platform.component.mvc.module.SystemModule;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ClassUtils;

public class Framework {

	private Logger logger = LoggerFactory.getLogger(Framework.class);
	/**
	 * Filled in by FrameworkContextLoader with the resolved server home directory before it calls
	 * start; this class only holds the value.
	 */
	public static String FRAMEWORK_HOME;

	/**
	 * Static so isStarted needs no instance; start sets it true only after all modules are loaded,
	 * and returns early while it is true.
	 */
	private static boolean started;
	private static Framework INSTANCE;

	/**
	 * Fixed at construction from Constants.MODULES_PATH; start loads every subdirectory of it.
	 */
	private File moduleRootDir;

	private AppConfiguration appConfiguration;

	/**
	 * Replaced by a new, empty manager in stop, which drops the listeners registered in start; the
	 * next start registers them again.
	 */
	private EventManager eventManager = new EventManager();
	private Map<String, Container> containers = new ConcurrentHashMap<String, Container>();
	/**
	 * Keyed by module name, so a module whose name is already present replaces the earlier entry.
	 */
	private Map<String, Module> modules = new HashMap<String, Module>();
	private SystemModule systemModule;
	private ClassLoaderRepository classLoaderRepository;

	/**
	 * The repository starts with no URLs and has Framework's own class loader as parent; only the
	 * thread that first calls getInstance gets it as context class loader.
	 */
	private Framework() {
		started = false;
		appConfiguration = new AppConfiguration();
		moduleRootDir = new File(Constants.MODULES_PATH);
		classLoaderRepository = new ClassLoaderRepository(new URL[0],
				Framework.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(classLoaderRepository);
		logger.info("Set thread context classloader to Framework ClassLoaderRepository.");
	}

	public void setAppConfiguration(AppConfiguration appConfiguration) {
		this.appConfiguration = appConfiguration;
	}

	public AppConfiguration getAppConfiguration() {
		return appConfiguration;
	}

	/**
	 * Registers each supported Container extension under its extension name, then starts a sorted
	 * copy so startup follows index() rather than map order.
	 */
	private void startupContainers() {
		Set<String> extensions = ExtensionLoader.getExtensionLoader(
				Container.class).getSupportedExtensions();
		for (String name : extensions) {
			containers.put(
					name,
					ExtensionLoader.getExtensionLoader(
							Container.class).getExtension(name));
		}
		List<Container> sortedContainers = new ArrayList<Container>();
		sortedContainers.addAll(containers.values());
		Collections.sort(sortedContainers, new Comparator<Container>() {
			@Override
			public int compare(Container o1, Container o2) {
				// Ascending order: indices 3, 1, 2 start as 1, 2, 3.
				return o1.index() - o2.index();
			}
		});
		for (Container container : sortedContainers) {
			container.startup();
			logger.info(new StringBuilder("Startup container:").append(
					container.getClass().getName()).toString());
		}
	}

	/**
	 * Stops in the map's iteration order, which does not follow index(); clearing lets the next
	 * start fill the map again.
	 */
	private void stopContainers() {
		for (Map.Entry<String, Container> entry : containers.entrySet()) {
			entry.getValue().stop();
			logger.info(new StringBuilder("Stopped container ").append(
					entry.getKey()).toString());
		}
		containers.clear();
	}

	private void registerListeners() {
		Set<String> supportListeners = ExtensionLoader.getExtensionLoader(
				FrameworkListener.class).getSupportedExtensions();
		for (String name : supportListeners) {
			FrameworkListener frameworkListener = ExtensionLoader
					.getExtensionLoader(FrameworkListener.class).getExtension(
							name);
			eventManager.registerFrameworkListener(frameworkListener);
			logger.info(new StringBuilder("Registry Framework Listener:")
					.append(frameworkListener.getClass().getName()).toString());
		}
	}

	public static synchronized Framework getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Framework();
		}
		return INSTANCE;
	}

	public ClassLoaderRepository getClassLoaderRepository() {
		return classLoaderRepository;
	}

	/**
	 * The system module is required, so a failure to construct it ends the JVM with status 1.
	 */
	private void initSystemModule() {
		try {
			systemModule = new SystemModule(this);
			logger.info("System Module created.");
		} catch (Exception e) {
			logger.error("Failed to create SystemModule!", e);
			System.exit(1);
		}
	}

	/**
	 * Listeners are registered before the system module and modules start, so they are in place
	 * when the started event fires. Elapsed time covers only system module start and module
	 * loading. It is logged in whole seconds by integer division: 1999 ms logs "0s".
	 */
	public synchronized void start(EventObject event) {
		if (started) {
			logger.warn("Framework has been started, if you want restart, please stop first!");
			return;
		}
		logger.info("Prepare start framework......");

		startupContainers();
		registerListeners();
		initSystemModule();

		long startTime = System.currentTimeMillis();

		try {
			systemModule.start();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Failed to start SystemModule!", e);
			System.exit(1);
		}

		// The filter accepts only directories, so zip files in the modules directory are not
		// loaded here; a null result from loadModule means that module failed and is skipped.
		for (File dir : moduleRootDir.listFiles(FileFilterUtils.and(new FileFilter[] { FileFilterUtils
				.directoryFileFilter() }))) {
			Module module = loadModule(dir);
			if (module != null) {
				modules.put(module.getName(), module);
			}
		}

		started = true;

		long endTime = System.currentTimeMillis();

		getEventManager().fireFrameworkEvent(new FrameworkStartedEvent(this));

		logger.info(new StringBuilder("Framework started in ").append(
				(endTime - startTime) / 1000).append("s!").toString());
	}

	/**
	 * Accepts a directory or a .zip file; a zip is first extracted into a sibling directory named
	 * without the extension, e.g. /mods/shop.zip to /mods/shop. Returns null if the path is
	 * missing or any step throws.
	 */
	public Module loadModule(File dir) {
		if (!dir.exists()) {
			logger.error("Load module failed, not exists module file: " + dir);
			return null;
		}
		logger.info("Starting to load module from " + dir.getAbsolutePath());
		try {
			if (dir.isFile() && dir.getName().endsWith(".zip")) {
				dir = dir.getAbsoluteFile();
				File toDir = new File(dir.getParentFile(), dir.getName()
						.substring(0, dir.getName().length() - ".zip".length()));// 去掉zip拓展名
				FileUtils.extractJar(dir, toDir);
				dir = toDir;
			}
			Module module = new Module(dir);
			// The module is put in the map before start, so it stays registered even if start
			// throws and null is returned.
			modules.put(module.getName(), module);

			logger.info("Module: " + module.getName() + " loaded, from "
					+ dir.getAbsolutePath());

			module.start();
			return module;
		} catch (Exception e) {
			logger.error(
					"Load Module from " + dir.getAbsolutePath() + " failed.", e);
			return null;
		}
	}

	/**
	 * Modules get ModuleUnloadedEvent through their own event dispatch before the framework
	 * stopped event, which still reaches the listeners because the event manager is only replaced
	 * afterward. The modules map is not cleared here.
	 */
	public synchronized void stop(EventObject event) {
		for (Map.Entry<String, Module> entry : modules.entrySet()) {
			entry.getValue().fireModuleEvent(
					new ModuleUnloadedEvent(entry.getValue()));
		}
		getEventManager().fireFrameworkEvent(new FrameworkStoppedEvent(this));
		stopContainers();
		containers.clear();
		eventManager = new EventManager();
		started = false;
		logger.info("Framework stopped!");
	}

	/**
	 * Throws FrameworkException unless the framework is started; otherwise asks each loaded module
	 * to check for updates.
	 */
	private synchronized void checkNecessaryUpdate() {
		if (!isStarted()) {
			throw new FrameworkException("Framework has been stopped!");
		}
		for (Map.Entry<String, Module> entry : modules.entrySet()) {
			entry.getValue().checkNecessaryUpdate();
		}
	}

	public static boolean isStarted() {
		return started;
	}

	public EventManager getEventManager() {
		return eventManager;
	}

	public SystemModule getSystemModule() {
		return systemModule;
	}

	public Map<String, Module> getModules() {
		return modules;
	}

	/**
	 * Looks in the repository first, then in each module's class loader in map order, returning
	 * the first hit. ClassNotFoundException is ignored at each step, so the result is null when no
	 * loader has the class.
	 */
	public Class loadClass(String className) {
		Class clazz = null;
		try {
			clazz = ClassUtils.getClass(classLoaderRepository, className);
		} catch (ClassNotFoundException e) {
		}
		if (clazz == null) {
			for (Map.Entry<String, Module> entry : modules.entrySet()) {
				try {
					clazz = ClassUtils.getClass(entry.getValue()
							.getClassLoader(), className);
					if (clazz != null) {
						logger.info(new StringBuilder("Get class ").append(
								className).append(" from module ").append(
								entry.getValue().getName()).toString());
						return clazz;
					}
				} catch (ClassNotFoundException e) {
				}
			}
		} else {
			logger.info(new StringBuilder("Get class ").append(className)
					.append(" in module SystemModule!").toString());
		}
		return clazz;
	}
}
