/*
 * Unchecked FrameworkException subtype whose constructors each delegate straight to the matching
 * parent constructor, so tags, argument formatting and nested causes behave as in
 * FrameworkException.
 */
package com.ixvavia.platform.component.mvc.exception;

public class ConfigException extends FrameworkException {

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable t) {
		super(message, t);
	}

	public ConfigException(Throwable t) {
		super(t);
	}

	public ConfigException(String message, String arg) {
		super(message, arg);
	}

	public ConfigException(String message, Object[] args) {
		super(message, args);
	}

	public ConfigException(String message, Object[] args, Throwable t) {
		super(message, args, t);
	}
}
