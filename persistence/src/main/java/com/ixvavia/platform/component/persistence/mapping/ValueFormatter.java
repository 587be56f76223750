/*
 * Single-method contract that turns one value into a formatted value.
 */
package com.ixvavia.platform.component.persistence.mapping;

public interface ValueFormatter {
	
	public Object format(Object value);

}
