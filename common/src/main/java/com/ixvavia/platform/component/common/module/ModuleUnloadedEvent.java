/*
 * Module event subtype marking an unload, with the module as its source.
 */
package com.ixvavia.platform.component.common.module;

public class ModuleUnloadedEvent extends ModuleEvent {

    public ModuleUnloadedEvent(Object source) {
        super(source);
    }

}
