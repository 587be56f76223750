/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package com.ixvavia.platform.component.common.config;

/**
 * @ClassName: PropertyResourceLoadException.java
 */
public class PropertyResourceLoadException extends RuntimeException {

	/**
	 * 构造异常
	 * @param message
	 */
	public PropertyResourceLoadException(String message) {
		super(message);
	}

}
