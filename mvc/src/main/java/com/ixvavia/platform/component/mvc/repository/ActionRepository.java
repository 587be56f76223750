package com.ixvavia.platform.component.mvc.repository;

import com.ixvavia.platform.component.common.module.Module;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class ActionRepository {
	
	private Map<String, ActionComponentMeta> actionComponentMetas = new ConcurrentHashMap<String, ActionComponentMeta>();
	private Module module;

	public ActionRepository(Module module) {
		this.module = module;
	}

	public ActionComponentMeta getActionComponentMeta(String uri) {
		if (actionComponentMetas.containsKey(uri)) {
			return actionComponentMetas.get(uri);
		} else {
			Iterator<Entry<String, ActionComponentMeta>> i = actionComponentMetas
					.entrySet().iterator();
			while (i.hasNext()) {
				Entry<String, ActionComponentMeta> entry = i.next();
				if (entry.getKey().endsWith("/*")) {
					String entryUrl = entry.getKey().substring(0,
							entry.getKey().length() - 1);
					if (uri.startsWith(entryUrl)) {
						return entry.getValue();
					}
				}
			}
		}
		// Null when neither an exact key nor any wildcard prefix matches.
		return null;
	}

	public void registry(String uri, ActionComponentMeta actionComponentMeta) {
		actionComponentMetas.put(uri, actionComponentMeta);
	}

	public boolean contains(String uri) {
		if (actionComponentMetas.containsKey(uri)) {
			return true;
		} else {
			Iterator<String> i = actionComponentMetas.keySet().iterator();
			while (i.hasNext()) {
				String entryUrl = i.next();
				// Same prefix rule as getActionComponentMeta, so both methods accept the same set
				// of uris.
				if (entryUrl.endsWith("/*")) {
					String prefixUrl = entryUrl.substring(0,
							entryUrl.length() - 1);
					if (uri.startsWith(prefixUrl))
						return true;
				}
			}
		}
		return false;
	}

	public void setModule(Module module) {
		this.module = module;
	}

	public Module getModule() {
		return module;
	}
	
}
