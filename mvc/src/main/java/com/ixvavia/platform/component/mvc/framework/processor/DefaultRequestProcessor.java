package com.ixvavia.platform.component.mvc.framework.processor;

import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.mvc.annotation.Scope;
import com.ixvavia.platform.component.mvc.context.ParameterContext;
import com.ixvavia.platform.component.mvc.context.WebRequestContext;
import com.ixvavia.platform.component.mvc.utils.OgnlUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds handler parameters from form-style request or session data. Types are tried in order:
 * basic type, Map, List, array, then bean.
 */
public class DefaultRequestProcessor extends RequestProcessor {

	public DefaultRequestProcessor(WebRequestContext request) {
		super(request);
	}
	
	@Override
	public Object processFieldParameter(Field field, ParameterContext parameterContext) throws Exception {
		return processRequestParameter(null, field, parameterContext);
	}

	@Override
	public Object processMethodParameter(Method method, ParameterContext parameterContext) throws Exception {
		return processRequestParameter(method, null, parameterContext);
	}
	
	/**
	 * Request parameters and Session exchange of data sent, wrapped into the corresponding
	 * object according to the parameter type
	 * 
	 * @param method Handling class's handler method
	 * @param field Handling class's field
	 * @param parameterContext Method processing context
	 * @parameter Result object parameter type:
	 * <p> (1) JavaBean object data
	 * <p> (2) Array type
	 * <p> (3) Map type
	 * <p> (4) List type
	 * @return Returns an object instances
	 * @exception Throws Exception
	 */
	protected Object processRequestParameter(Method method, Field field, ParameterContext parameterContext) throws Exception {
		// Request parameters are copied into a new map. For session scope the map from the session
		// context replaces this copy.
		Map<String, Object> dataContext = new HashMap<String, Object>(getRequestContextMap());
		Scope scope = parameterContext.getScope();
		Class<?> parameterType = parameterContext.getParameterType();
		String parameterName = parameterContext.getParameterName();
		
        if (scope == Scope.SESSION) {
        	dataContext = getSessionContextMap();
        }
        
        if (OgnlUtils.isBasicType(parameterType)) {
        	Object rawValue = dataContext.get(parameterName);
        	Object value = rawValue != null ? ClassUtils.newInstance2(parameterType, rawValue.toString()) : null;
        	if (value != null) return value;
        	// When no value is present or it is empty, primitive types get their default value
        	// (0, false, '\0'). Every other basic type gets null.
        	return ClassUtils.isPrimitiveClass(parameterType) ? 
        			Array.get(Array.newInstance(parameterType, 1), 0) : null;
        }
       
        if (Map.class.isAssignableFrom(parameterType))
        	return OgnlUtils.toMap(dataContext, parameterName);
        
        // A List needs its declared element type. A method's parameter type is used when a method
        // is given, otherwise the field's.
        if (List.class.isAssignableFrom(parameterType)) {
        	Class<?> genericType = null;
        	if (method != null) {
        		genericType = getMethodGenericType(method, parameterContext.getIndex());
        		// A raw List, or one whose type argument is not a plain class, is rejected here
        		// instead of being bound untyped.
        		if (genericType == null)
        			throw new IllegalArgumentException("Method " + method.getName() + 
        					" parameters must be set generic type at " + method.getDeclaringClass().getName());
        	}
        	else if (field != null) {
        		genericType = getFieldGenericType(field);
        		if (genericType == null)
        			throw new IllegalArgumentException("Field " + field.getName() + 
        					" must be set generic type at " + field.getDeclaringClass().getName());
        	}
        	return OgnlUtils.toList(dataContext, genericType, parameterName);
        }
        
        if(parameterType.isArray())
        	return OgnlUtils.toBeans(dataContext, parameterType.getComponentType(), parameterName);

        // Any type not matched above is built as a bean under the parameter name.
        return OgnlUtils.toBean(dataContext, parameterType, parameterName);
	}

}
