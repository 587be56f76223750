package com.ixvavia.platform.component.mvc.event;

import java.util.EventObject;

/**
 * Base of the events the Framework sends to its FrameworkListeners; the source is the Framework.
 */
public class FrameworkEvent extends EventObject {

	public FrameworkEvent(Object source) {
		super(source);
	}
}
