package com.ixvavia.platform.component.mvc.context;

import com.ixvavia.platform.component.mvc.annotation.Scope;

/**
 * What a request processor needs to bind one action parameter or field: its type, name, scope
 * and, for method parameters, its position.
 */
public class ParameterContext {

	private Class<?> parameterType;
	private String parameterName;
	private Scope scope;
	private int index;

	public ParameterContext(Class<?> parameterType, String parameterName, Scope scope) {
		this.parameterType = parameterType;
		this.parameterName = parameterName;
		this.scope = scope;
	}

	public Class<?> getParameterType() {
		return parameterType;
	}

	public String getParameterName() {
		return parameterName;
	}

	public Scope getScope() {
		return scope;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
