package com.ixvavia.platform.component.persistence.datasource;

/**
 * Unchecked failure to create or start a data source.
 */
public class DataSourceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
