/*
 * Unchecked PersistenceException subtype with the four usual constructors, each passing its
 * arguments straight to the parent constructor.
 */
package com.ixvavia.platform.component.persistence.query;

import javax.persistence.PersistenceException;

public class ResultsetMappingNotFoundException
        extends PersistenceException {
	public ResultsetMappingNotFoundException() {
	}

	public ResultsetMappingNotFoundException(Throwable cause) {
		super(cause);
	}

	public ResultsetMappingNotFoundException(String message) {
		super(message);
	}

	public ResultsetMappingNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
