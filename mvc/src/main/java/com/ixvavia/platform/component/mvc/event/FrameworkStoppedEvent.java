/*
 * Subclass of FrameworkEvent that only forwards its source object to the parent.
 */
package com.ixvavia.platform.component.mvc.event;

public class FrameworkStoppedEvent extends FrameworkEvent{

	public FrameworkStoppedEvent(Object source) {
		super(source);
	}

}
