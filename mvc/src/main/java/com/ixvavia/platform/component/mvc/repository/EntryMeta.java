package com.ixvavia.platform.component.mvc.repository;

/**
 * The @URI mapping of one action class: the class, its uri path (e.g. "/user/*") and description.
 */
public class EntryMeta {

	private Class actionClass;
	private String uri;
	private String description;

	public EntryMeta(Class actionClass, String uri, String description) {
		this.actionClass = actionClass;
		this.uri = uri;
		this.description = description;
	}

	public Class getActionClass() {
		return actionClass;
	}

	public String getUri() {
		return uri;
	}
}
