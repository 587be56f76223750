/*
 * Unchecked exception that ExtensionLoader throws for a null SPI type, an unknown name or an
 * instance it can't create.
 */
package com.ixvavia.platform.component.common.extension;

/**
 * 扩展点加载异常
 */
public class ExtensionLoadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExtensionLoadException(String message) {
		super(message);
	}

	public ExtensionLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
