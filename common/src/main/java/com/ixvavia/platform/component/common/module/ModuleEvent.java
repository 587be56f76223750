/*
 * Base module event whose source is the Module; getModule casts it back.
 */
package com.ixvavia.platform.component.common.module;

import java.util.EventObject;

public class ModuleEvent extends EventObject {

	public ModuleEvent(Object source) {
		super(source);
	}

	public Module getModule() {
		return (Module) getSource();
	}

}
