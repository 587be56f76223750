package com.ixvavia.platform.component.mvc.framework.processor;

import com.ixvavia.platform.component.mvc.context.ParameterContext;
import com.ixvavia.platform.component.mvc.context.WebRequestContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for binding request or session data to handler fields and method parameters.
 */
public abstract class RequestProcessor {

	protected WebRequestContext request;
	
	/**
	 * Construct a new request instance
	 * 
	 * @param request Internal HTTP Request object
	 */
	public RequestProcessor(WebRequestContext request) {
		this.request = request;
	}
	
	/**
	 * Returns the Request parameters set
	 * 
	 * @return Request parameters set data
	 */
	protected Map<String, Object> getRequestContextMap() {
		// Returns the request's own map. Subclasses copy it before binding.
		return request.getRequestParamsMap();
	}
	
	/**
	 * Returns a Session parameters set</p>
	 * This set of data is stored from the sessionContext
	 * gets the incoming data set
	 * 
	 * @return Session parameters set data
	 */
	protected Map<String, Object> getSessionContextMap() {
		// A missing session context, or a failure reading it, yields an empty map. Session-scoped
		// lookups then find nothing instead of failing.
		if (request.getSessionContext() != null) {
			try {
				return request.getSessionContext().getObjectList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return new HashMap<String, Object>();
	}
	
	/**
	 * Returns the specified Method parameter type of generic Class</p>
	 * 
	 * @param method A Method handling
	 * @param paramIndex Parameter index
	 * @return Method parameter type of generic information
	 */
	protected Class<?> getMethodGenericType(Method method, int paramIndex) {
		if (method != null) {
			Type[] pt = method.getGenericParameterTypes();
            // paramIndex must be a valid index into the method's parameters, or this throws
            // ArrayIndexOutOfBoundsException.
            Type type = pt[paramIndex];
            if (type instanceof ParameterizedType) {
            	// Only the first type argument is used. It must be a plain class: List<T>, List<?>
            	// or List<List<String>> make this cast throw ClassCastException.
            	return (Class<?>) ((ParameterizedType)type).getActualTypeArguments()[0];
            }
		}
        // Raw or non-generic types give null.
        return null;
	}
	
	/**
	 * Returns a specified field type of generic Class</p>
	 * 
	 * @param field A Field handling
	 * @return Field type of generic information
	 */
	protected Class<?> getFieldGenericType(Field field) {
		if (field != null) {
			Type type = field.getGenericType();
			if (type instanceof ParameterizedType) {
            	return (Class<?>) ((ParameterizedType)type).getActualTypeArguments()[0];
            }
		}
        return null;
	}
	
	/**
	 * @param field Handling class's field
	 * @param parameterContext Field processing context
	 * @Result object parameter type:
	 * <p> (1) JavaBean object data
	 * <p> (2) Array type
	 * <p> (3) Map type
	 * <p> (4) List type
	 * @return Returns an object instances
	 * @exception Throws Exception
	 */
	public abstract Object processFieldParameter(Field field,
			ParameterContext parameterContext) throws Exception;
	
	/**
	 * @param method Handling class's handler method
	 * @param parameterContext Method processing context
	 * @parameter Result object parameter type:
	 * <p> (1) JavaBean object data
	 * <p> (2) Array type
	 * <p> (3) Map type
	 * <p> (4) List type
	 * @return Returns an object instances
	 * @exception Throws Exception
	 */
	public abstract Object processMethodParameter(Method method,
			ParameterContext parameterContext) throws Exception;

}
