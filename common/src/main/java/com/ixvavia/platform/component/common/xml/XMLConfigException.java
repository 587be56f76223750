/*
 * Unchecked exception that carries a message and its underlying cause, so callers need not declare
 * it.
 */
package com.ixvavia.platform.component.common.xml;

/**
 * XML配置加载异常
 */
public class XMLConfigException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public XMLConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
