/*
 * Class loader that extends DirectoryClassLoader and keeps its owning Module, so code holding the
 * loader can reach that module.
 */
package com.ixvavia.platform.component.common.module;

import com.ixvavia.platform.component.common.classloader.DirectoryClassLoader;

import java.net.URL;
import java.net.URLClassLoader;

public class ModuleClassLoader extends DirectoryClassLoader {

	private Module module;

	public ModuleClassLoader(Module module, URLClassLoader parent, URL[] urls) {
		super(parent, urls);
		this.module = module;
	}

	public Module getModule() {
		return module;
	}

}
