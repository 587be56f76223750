package com.ixvavia.platform.component.mvc.service.internal;

import java.io.Serializable;

/**
 * One action of a URI as ActionParser lists it: name, description and URL (e.g. "/user/list.action").
 */
public class ActionBean implements Serializable {

	private String actionName;
	private String actionDesc;
	private String actionUrl;

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionDesc() {
		return actionDesc;
	}

	public void setActionDesc(String actionDesc) {
		this.actionDesc = actionDesc;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}
}
