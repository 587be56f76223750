package com.ixvavia.platform.component.persistence.query;

import javax.persistence.PersistenceException;

/**
 * Thrown when no named query is registered under the requested name.
 */
public class NamedQueryNotFoundException extends PersistenceException {

	public NamedQueryNotFoundException(String queryName) {
		super("Named query not found: " + queryName);
	}
}
