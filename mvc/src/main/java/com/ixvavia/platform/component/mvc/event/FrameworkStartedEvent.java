/*
 * Subclass of FrameworkEvent that only forwards its source object to the parent.
 */
package com.ixvavia.platform.component.mvc.event;

public class FrameworkStartedEvent extends FrameworkEvent {

	public FrameworkStartedEvent(Object source) {
		super(source);
	}

}
