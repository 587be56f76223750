package com.ixvavia.platform.component.cluster;

import java.io.Serializable;

/**
 * The result of a cluster call on one target of one member: its value or the throwable it raised,
 * and the member's address (ip and admin port).
 */
public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object value;

	private Throwable throwable;

	private String ip;

	private int port;

	private String cluster;

	private String targetName;

	private boolean local;

	private boolean self;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}
}
