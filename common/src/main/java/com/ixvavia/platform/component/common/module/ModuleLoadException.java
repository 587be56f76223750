/*
 * Unchecked exception for module setup failures, such as classpath directory creation errors.
 */
package com.ixvavia.platform.component.common.module;

public class ModuleLoadException extends RuntimeException {

    public ModuleLoadException(String message) {
        super(message);
    }

    public ModuleLoadException(String message, Throwable t) {
        super(message, t);
    }

}
