/*
 * Event fired when checkNecessaryUpdate sees the module directory size change.
 */
package com.ixvavia.platform.component.common.module;

public class ModuleReloadEvent extends ModuleEvent {

    public ModuleReloadEvent(Object source) {
        super(source);
    }

}
