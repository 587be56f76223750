/*
 * Serializable description of one method call: the target object, class or class name, the method
 * name, the arguments and their parameter types, and a map of extra named properties. DefaultImpl
 * keeps each value in a plain field, with setters assigning the reference as given. validate()
 * checks the minimum a caller needs before it can resolve and invoke the method. A caller such as
 * LocalMethodCaller reads these fields to find the class and method.
 */
package com.ixvavia.platform.component.common.async.method;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 异步执行的方法执行前置信息
 * @ClassName: PortableInput
 */
public interface PortableInput extends Serializable{

	public abstract void setTarget(Object target);
	public abstract Object getTarget();
	public abstract void setTargetClass(Class<?> clz);
	public abstract Class<?> getTargetClass();
	public abstract void setTargetClassName(String clsName);
	public abstract String getTargetClassName();
	public abstract void setMethodName(String methodName);
	public abstract String getMethodName();
	public abstract void setArguments(Object[] args);
	public abstract Object[] getArguments();
	public abstract void setParamTypes(Class[] paramTypes);
	public abstract Class[] getParamTypes();
	public abstract void setProperty(String propName, Object propValue);
	public abstract Object getProperty(String propName);
	/**
	 * Throws when the input cannot describe a callable method.
	 */
	public abstract void validate() throws Throwable ;

	static final class DefaultImpl implements PortableInput {

		private static final long serialVersionUID = 2026246824242891703L;
		
		private Object target = null;
		private String methodName = null;
		private Class[] paramTypes = null;
		private Class<?> targetClass = null;
		private String targetClassName = null;
		@SuppressWarnings("unused")
		private boolean hasJTATransaction = false;
		private Object[] params = null;
		/**
		 * Backs getProperty and setProperty; setting a name again replaces its earlier value.
		 */
		protected HashMap<String, Object> content = new HashMap<String, Object>();
		
		public Object[] getArguments() {
			return params;
		}

		public String getMethodName() {
			return methodName;
		}

		public Class[] getParamTypes() {
			return paramTypes;
		}

		public Object getProperty(String propName) {
			return content.get(propName);
		}

		public Object getTarget() {
			return target;
		}

		public Class<?> getTargetClass() {
			return targetClass;
		}

		public String getTargetClassName() {
			return targetClassName;
		}

		public void setProperty(String propName, Object propValue) {
			content.put(propName,propValue);
		}

		public void setArguments(Object[] args) {
			params = args;
		}

		public void setMethodName(String _methodName) {
			methodName = _methodName;
		}

		public void setParamTypes(Class[] paramTypes) {
			this.paramTypes = paramTypes;
		}

		public void setTarget(Object _target) {
			 target = _target;
		}

		public void setTargetClass(Class<?> clz) {
			this.targetClass = clz;
		}

		public void setTargetClassName(String clsName) {
			this.targetClassName = clsName;
		}
		
		public void validate() throws Throwable {
			// At least one way of finding the target class is required: an object, a Class, or a
			// class name.
			if(target==null&&targetClass==null&&targetClassName==null){
				throw new IllegalArgumentException("Target class must be not null!");
			}
			// Both null and the empty string count as a missing method name.
			if(methodName==null||"".equals(methodName)){
				throw new IllegalArgumentException("Method name must be not null!");
			}
			// Counts are compared only when parameter types are given and non-empty, e.g. two
			// types with one argument fail with IllegalAccessException, while null types accept
			// any argument count.
			if(paramTypes!=null&&paramTypes.length>0&&params.length!=paramTypes.length){
				throw new IllegalAccessException("Not match parameters length!");
			}
		}

	}
}
