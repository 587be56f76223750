package com.ixvavia.platform.component.cluster.domain;

import java.io.Serializable;

/**
 * Common base of a server and a group of servers in the domain: a name, the application server
 * type and its version.
 */
public abstract class TargetEnv implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String type;

	private String version;

	public TargetEnv() {
	}

	public TargetEnv(String name, boolean isGroup) {
		this.name = name;
	}

	public abstract boolean isGroup();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
