package com.ixvavia.platform.component.cache.spi;

import java.io.Serializable;

/**
 * Entry as stored in Redis or memcached: the key with its value.
 */
public class CachedObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private Serializable key;
	private Serializable value;

	public CachedObject(Serializable key, Serializable value) {
		this.key = key;
		this.value = value;
	}

	public Serializable getKey() {
		return key;
	}

	public Serializable getValue() {
		return value;
	}
}
