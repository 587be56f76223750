package com.ixvavia.platform.component.cache;

/**
 * Unchecked failure of the cache layer: a wrong setting or a cache that can't be built.
 */
public class CacheRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CacheRuntimeException(String message) {
		super(message);
	}
}
