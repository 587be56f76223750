package com.ixvavia.platform.component.mvc.framework;

import com.ixvavia.platform.component.mvc.event.FrameworkEvent;
import com.ixvavia.platform.component.mvc.listener.FrameworkListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered framework listeners and hands each event to all of them in registration
 * order.
 */
public class EventManager {

	private List<FrameworkListener> listeners = new CopyOnWriteArrayList<FrameworkListener>();

	public void registerFrameworkListener(FrameworkListener listener) {
		listeners.add(listener);
	}

	public void fireFrameworkEvent(FrameworkEvent event) {
		for (FrameworkListener listener : listeners) {
			listener.frameworkEvent(event);
		}
	}
}
