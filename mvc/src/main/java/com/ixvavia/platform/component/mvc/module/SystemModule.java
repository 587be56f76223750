/*
 * Describes the web application's own module, rooted at WEB-INF/classes under the WAR's real path
 * and registered under a fixed name. It loads classes through the framework's class loader
 * repository. Its classpath is WEB-INF/lib and WEB-INF/classes when they exist, followed by the
 * framework's shared lib and classes directories, which it creates on first use.
 */
package com.ixvavia.platform.component.mvc.module;

import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.Constants;
import com.ixvavia.platform.component.mvc.framework.Framework;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SystemModule  extends Module{
	public static final String name = "__SYSTEM_MODULE__";
	private static Logger logger = LoggerFactory.getLogger(SystemModule.class);

	private Framework framework;

	public SystemModule(Framework framework) {
		// The base module directory and getModuleDir both resolve to the same WEB-INF/classes
		// path, so a change to one path must be made in both.
		super(new File(framework.getAppConfiguration().getWarRealPath() + "/WEB-INF/classes"));
		this.framework = framework;
		setName(SystemModule.name);
	}

	/**
	 * The framework's class loader repository is returned here, so this module's classes are
	 * loaded by that repository.
	 */
	protected URLClassLoader newModuleClassLoader() {
		return framework.getClassLoaderRepository();
	}
	
	@Override
	public File[] getClasspathDirs() {
		List<File> classpaths = new ArrayList<File>();
		//WEB-INF目录下的classes和libs
		File webClassesPath = new File(framework.getAppConfiguration().getWarRealPath() + "/WEB-INF/classes");
		File webLibPath = new File(framework.getAppConfiguration().getWarRealPath() + "/WEB-INF/lib");
		// WAR directories that do not exist are skipped without logging; when both exist, lib
		// comes before classes.
		if(webLibPath.exists())classpaths.add(webLibPath);
		if(webClassesPath.exists())classpaths.add(webClassesPath);
		
		try {
			//共享目录中的第三方依赖目录
			File sharedLibPath = new File(Constants.FRAMEWORK_SHARED_LIB);
			// Shared directories are created if missing. If creation fails, the error is logged
			// and the array keeps only the entries added before the failure; for example, a failed
			// shared lib mkdir leaves just the WEB-INF entries.
			if(!sharedLibPath.exists()){
				FileUtils.forceMkdir(sharedLibPath);
			}
			classpaths.add(sharedLibPath);
			//共享目录中的classes目录
			File sharedClassesPath = new File(Constants.FRAMEWORK_SHARED_CLASSES);
			if(!sharedClassesPath.exists()){
				FileUtils.forceMkdir(sharedClassesPath);
			}
			classpaths.add(sharedClassesPath);
		} catch (Exception e) {
			logger.error("Create shared directory error!",e);
		}
		
		return classpaths.toArray(new File[classpaths.size()]);
	}
	
	@Override
	public File getModuleDir() {
		return new File(framework.getAppConfiguration().getWarRealPath() + "/WEB-INF/classes");
	}
}
