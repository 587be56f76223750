/*
 * Describes one action method: its action name, its Java method name, its parameter types,
 * optional parameter names and a table of named response settings. ActionRepositoryManager builds
 * one instance per annotated method and then calls parse. parse turns each Response in the Action
 * annotation into a ResponseMeta and files it under the response's name.
 */
package com.ixvavia.platform.component.mvc.repository;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;

import java.util.HashMap;
import java.util.Map;

public class ActionMeta {
	private String actionName;
	private String methodName;
	/**
	 * The constructor does not set this, so it stays null until setParameterNames is called.
	 */
	private String[] parameterNames;
	private Class[] parameterTypes;
	
	/**
	 * One flat holder for every response kind. parse fills only the fields that belong to the
	 * chosen type and leaves the rest null or false.
	 */
	public static class ResponseMeta{ 
		private ResponseType type;
		private String url;
		private String message;
		private String cancelUrl;
		private String contentType;
		private String contextPath;
		private String javascript;
		/**
		 * Only JSON responses set this flag; every other type leaves it false.
		 */
		private boolean simply;
		
		public ResponseType getType() {
			return type;
		}
		public void setType(ResponseType type) {
			this.type = type;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public String getCancelUrl() {
			return cancelUrl;
		}
		public void setCancelUrl(String cancelUrl) {
			this.cancelUrl = cancelUrl;
		}
		public String getContextPath() {
			return contextPath;
		}
		public void setContextPath(String contextPath) {
			this.contextPath = contextPath;
		}
		public String getJavascript() {
			return javascript;
		}
		public void setJavascript(String javascript) {
			this.javascript = javascript;
		}
		public String getContentType() {
			return contentType;
		}
		public void setContentType(String contentType) {
			this.contentType = contentType;
		}
		public boolean isSimply() {
			return simply;
		}
		public void setSimply(boolean simply) {
			this.simply = simply;
		}
		
	}
	
	public enum ResponseType{FORWARD,REDIRECT,ALERT,CONFIRM,JAVASCRIPT,JSON,TEXT}
	/**
	 * Keyed by Response name, so a second response with the same name replaces the first.
	 */
	private Map<String,ResponseMeta> responses = new HashMap<String, ResponseMeta>();
	
	public ActionMeta(String actionName, String methodName,
			Class[] parameterTypes) {
		super();
		this.actionName = actionName;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
	}
	
	public String[] getParameterNames() {
		return parameterNames;
	}

	public void setParameterNames(String[] parameterNames) {
		this.parameterNames = parameterNames;
	}

	public Class[] getParameterTypes() {
		return parameterTypes;
	}
	public void setParameterTypes(Class[] parameterTypes) {
		this.parameterTypes = parameterTypes;
	}
	public String getActionName() {
		return actionName;
	}
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void addResponseMeta(String name, ResponseMeta meta){
		responses.put(name,meta);
	}
	
	public ResponseMeta getResponseMeta(String name){
		return responses.get(name);
	}

	/**
	 * 根据Action注解解析响应配置
	 */
	public void parse(Action action) {
		// This local array hides the responses field; results reach the field only through
		// addResponseMeta.
		Response[] responses = action.responses();
		for (Response response : responses) {
			ResponseMeta rm = new ResponseMeta();
			// The kinds are tested in a fixed order: forward, redirect, alert, confirm,
			// javascript, json, text. The first one whose empty() is false decides the type, so a
			// Response that fills both forward and json becomes FORWARD.
			if(!response.forward().empty()){
				rm.setType(ResponseType.FORWARD);
				rm.setUrl(response.forward().url());
			}else if(!response.redirect().empty()){
				rm.setType(ResponseType.REDIRECT);
				rm.setUrl(response.redirect().url());
			}else if(!response.alert().empty()){
				rm.setType(ResponseType.ALERT);
				rm.setMessage(response.alert().message());
				rm.setUrl(response.alert().url());
				rm.setContextPath(response.alert().contextPath());
			}else if(!response.confirm().empty()){
				rm.setType(ResponseType.CONFIRM);
				rm.setMessage(response.confirm().message());
				rm.setUrl(response.confirm().url());
				rm.setCancelUrl(response.confirm().cancelUrl());
				rm.setContextPath(response.confirm().contextPath());
			}else if(!response.javascript().empty()){
				rm.setType(ResponseType.JAVASCRIPT);
				rm.setJavascript(response.javascript().script());
			}else if(!response.json().empty()){
				rm.setType(ResponseType.JSON);
				rm.setSimply(response.json().simply());
				rm.setContentType(response.json().contentType());
			}else if(!response.text().empty()){
				rm.setType(ResponseType.TEXT);
				rm.setContentType(response.text().contentType());
			}
			// If every kind reports empty, a ResponseMeta with a null type and null fields is
			// still registered under the name.
			addResponseMeta(response.name(),rm);
		}
	}
}
