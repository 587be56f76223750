/*
 * Event fired by Module.start once the class loader is built.
 */
package com.ixvavia.platform.component.common.module;

public class ModuleLoadedEvent extends ModuleEvent {

    public ModuleLoadedEvent(Object source) {
        super(source);
    }

}
