/*
 * Serializable outcome of a method call: the returned value, any exception, the arguments used and
 * extra named properties. success() is derived from an explicit flag together with whether an
 * exception was stored, so storing an exception alone marks the result failed.
 */
package com.ixvavia.platform.component.common.async.method;

import java.io.Serializable;
import java.util.HashMap;

/**
 * @ClassName PortableResult
 * @param <E>
 */
public interface PortableResult<E> extends Serializable{

	/**
	 * True only when the success flag is set and no exception is stored.
	 */
	public abstract boolean success();
	public abstract void success(boolean success);
	public abstract E value();
	public abstract void value(E val);
	public abstract void setException(Throwable e);
	public abstract Throwable getException();
	public abstract void setArguments(Object[] args);
	public abstract Object[] getArguments();
	public abstract Object getProperty(String propName);
	public abstract void setProperty(String propName, Object propValue);
	
	static class DefaultImpl<E> implements PortableResult<E>{
		
		private static final long serialVersionUID = 389095280324244900L;

		private Object[] arguments = null;
		
		private Throwable exception = null;
		
		private E value = null;

		/**
		 * Defaults to true, so a new result counts as successful until an exception is set or the
		 * flag is cleared.
		 */
		private boolean success = true;

		private HashMap<String, Object> content = new HashMap<String, Object>();

		public Object[] getArguments() {
			return this.arguments;
		}
		
		public void setArguments(Object[] args) {
			this.arguments = args;
		}

		public Throwable getException() {
			return this.exception;
		}

		public void setException(Throwable e) {
			this.exception = e;
		}

		public E value() {
			return this.value;
		}

		public void value(E val) {
			this.value = val;
		}
		
		public Object getProperty(String propName) {
			return content.get(propName);
		}

		public void setProperty(String propName, Object propValue) {
			content.put(propName,propValue);
		}

		public boolean success() {
			// E.g. the flag true with an exception set gives false, and the flag false with no
			// exception also gives false.
			if(success&&exception==null) {
				return true;
			}
			return false;
		}

		public void success(boolean success) {
			this.success = success;
		}
	}
	
}
