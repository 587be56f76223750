package com.ixvavia.platform.component.mvc.context;

import com.ixvavia.platform.component.common.module.Module;

/**
 * The module an action runs in, handed to each WebAction before its call.
 */
public class ModuleContext {

	private Module module;

	public ModuleContext(Module module) {
		this.module = module;
	}

	public Module getModule() {
		return module;
	}
}
