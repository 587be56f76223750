/*
 * Calls a method by reflection on a local object or class described by a PortableInput, and
 * returns the outcome wrapped in a PortableResult. The target class is taken from the input's
 * class, else from the target object's class, else looked up by name through the optional loader,
 * then Class.forName, then the thread context loader. A non-static method with no target object
 * runs on a new instance made with the no-arg constructor. Failures during lookup or invocation
 * are stored in the result's exception and are not thrown.
 */
package com.ixvavia.platform.component.common.async.method;

import com.ixvavia.platform.component.common.utils.ClassUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 本地调用器实现
 * @ClassName: LocalMethodCaller
 */
public class LocalMethodCaller implements PortableCaller{
	
	/**
	 * Optional loader that is tried first when resolving a class by name; while it is null, that
	 * step is skipped.
	 */
	private ClassLoader loader = null;
	
	/**
	 * Returns a new caller on each call, so a loader set on one caller does not affect any other.
	 */
	public static LocalMethodCaller getInstance(){
		return  new LocalMethodCaller();
	}
	/**
	 * Returns null for null input; otherwise any Throwable from class lookup, method lookup,
	 * instantiation or invocation ends up in the result's exception, and success() then reports
	 * false.
	 */
	public <T> PortableResult<T> call(PortableInput in) throws Exception {
		if(in==null) {
			return null;
		}
		
		Object target = in.getTarget(); 
        Object[] args = in.getArguments(); 
        Class clz = in.getTargetClass();
        String clsName = in.getTargetClassName();
        String methodName = in.getMethodName();
        Class[] paramTypes = in.getParamTypes();
        PortableResult result = new PortableResult.DefaultImpl<T>();
        
        Method method = null;
        result.setArguments(args);
        try{
        	
        	// The class comes from the name only when neither an explicit class nor a target
        	// object is given.
        	if(clz==null){
        		if(target==null){
        			if(loader!=null) {
        				try{
        					clz = loader.loadClass(clsName);
        				}catch(Exception e){}
        			}
        			if(clz==null) {
        				try{
        					clz = Class.forName(clsName);
        				}catch(Exception e){}
        			}
                    if(clz==null){
                    	// This is the last lookup; a ClassNotFoundException here is caught below
                    	// and stored in the result.
                    	clz = Thread.currentThread().getContextClassLoader().loadClass(clsName);                        
                    }
        		}else{
        			clz = target.getClass();
        		}
        	}
	        // A null method becomes a NoSuchMethodException whose message lists the parameter
	        // types.
	        method = ClassUtils.getMethod(clz, methodName, paramTypes);
	        if(method==null){
	            StringBuffer paramBuffer = new StringBuffer("No such method:");
	            paramBuffer.append(clz.getName()).append('#').append(methodName).append('(');
	            if(paramTypes!=null){
	                for(int i=0;i<paramTypes.length;i++){
	                    if(paramTypes[i]!=null){
	                        paramBuffer.append(paramTypes[i].getName());
	                    }else{
	                    	paramBuffer.append("null");
	                    }
	                    if(i!=paramTypes.length-1){
	                        paramBuffer.append(", ");
	                    }
	                }
	            }else if(args!=null){
	                for(int i=0;i<args.length;i++){
	                    if(args[i]!=null){
	                        paramBuffer.append(args[i].getClass().getName());
	                    }else{
	                    	paramBuffer.append("null");
	                    }
	                    if(i!=args.length-1){
	                    	paramBuffer.append(", ");
	                    }
	                }
	            }
	            paramBuffer.append(')');
	            throw new NoSuchMethodException(paramBuffer.toString());
	        }
	        // Instantiation needs an accessible no-arg constructor, and any failure is stored like
	        // other errors.
	        if(!Modifier.isStatic(method.getModifiers()) && target==null){
	        	target = clz.newInstance();
	        }
	        result.value((T)method.invoke(target, args));
        }catch(Throwable e){
        	// Unwraps the reflection wrapper so the result holds the exception the invoked method
        	// threw.
        	if(e instanceof InvocationTargetException){
        		e = e.getCause();
        	}
            result.setException(e);
        }
        return result; 
	}

	public ClassLoader getLoader() {
		return loader;
	}

	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}


}
