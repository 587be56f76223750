/*
 * Holds what is known about one action class: its class name, its ActionMeta entries keyed by
 * action name, and the class file's last-modified time, which is kept for detecting changes.
 */
package com.ixvavia.platform.component.mvc.repository;

import java.util.HashMap;
import java.util.Map;

public class ActionComponentMeta {
	private String actionClass;
	/**
	 * Putting a name that already exists replaces the earlier ActionMeta; looking up an unknown
	 * name returns null.
	 */
	private Map<String, ActionMeta> actions = new HashMap<String, ActionMeta>();
	private long classLastModified; // 对应动作类的最后更新时间
	
	public ActionComponentMeta(String actionClass) {
		this.actionClass = actionClass;
	}
	
	public ActionMeta getActionMeta(String actionName) {
		return actions.get(actionName);
	}

	public void putAction(String actionName,ActionMeta actionMeta){
		actions.put(actionName, actionMeta);
	}
	
	public String getActionClass() {
		return actionClass;
	}

	public void setActionClass(String actionClass) {
		this.actionClass = actionClass;
	}
	
	public long getClassLastModified() {
		return classLastModified;
	}

	public void setClassLastModified(long classLastModified) {
		this.classLastModified = classLastModified;
	}
	
}
