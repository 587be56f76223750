/*
 * Binds a handler method parameter or field from request or session data, treating each named
 * value as JSON text. Basic types are converted straight from the string. When the name has no
 * value but flat keys such as name.x or name[0] exist, the inherited bean binding takes over.
 * Otherwise arrays, lists and beans are parsed with fastjson. Both public entry points route into
 * one shared method, passing only the method or only the field.
 */
package com.ixvavia.platform.component.mvc.framework.processor;

import com.alibaba.fastjson.JSON;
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

public class JSONRequestProcessor extends DefaultRequestProcessor {

	public JSONRequestProcessor(WebRequestContext request) {
		super(request);
	}
	
	@Override
	public Object processFieldParameter(Field field, ParameterContext parameterContext) throws Exception {
		return processJSONParameter(null, field, parameterContext);
	}

	@Override
	public Object processMethodParameter(Method method, ParameterContext parameterContext) throws Exception {
		return processJSONParameter(method, null, parameterContext);
	}

	
	protected Object processJSONParameter(Method method, Field field, ParameterContext parameterContext) throws Exception {
		// Session scope replaces this request copy with the session map.
		Map<String, Object> dataContext = new HashMap<String, Object>(getRequestContextMap());
		
		Scope scope = parameterContext.getScope();
		if (scope == Scope.SESSION) {
        	dataContext = getSessionContextMap();
        }
		
		Class<?> parameterType = parameterContext.getParameterType();
		int parameterIndex = parameterContext.getIndex();
		String parameterName = parameterContext.getParameterName();
		// A missing name yields null rather than the text "null".
		String jsonString = dataContext.get(parameterName) != null ? 
				dataContext.get(parameterName).toString() : null;
		
		if (OgnlUtils.isBasicType(parameterType)) {
        	Object value = jsonString != null ? ClassUtils.newInstance2(parameterType, jsonString) : null;
        	if (value != null) return value;
        	// Primitive defaults come from a one-element array, e.g. int gives 0 and boolean gives
        	// false.
        	return ClassUtils.isPrimitiveClass(parameterType) ? 
        			Array.get(Array.newInstance(parameterType, 1), 0) : null;
        }
		
		// Data such as user.name=Ann or users[0].id=1 arrived as flat keys rather than JSON, so
		// the default binding handles it. With no such key, null is returned even for list or
		// array types.
		if (jsonString == null) {
			boolean hasSetValue = false;
			for (String contextKey : dataContext.keySet()) {
				if (contextKey.startsWith(parameterName + ".") 
						|| contextKey.startsWith(parameterName + "["))
				{
					hasSetValue = true;
					break;
				}
			}
			
			if (hasSetValue) return processRequestParameter(method, field, parameterContext);
			return null;
		}
		
		if (parameterType.isArray()) {
			Class<?> componentType = parameterType.getComponentType();
			// parseArray gives a List, copied into a typed array; Array.set unboxes elements when
			// the component type is primitive.
			List<?> parseResult = JSON.parseArray(jsonString, componentType);
			if (parseResult == null) return null;
			Object array = Array.newInstance(componentType, parseResult.size());
			for (int i = 0; i < parseResult.size(); i++) {
				Array.set(array, i, parseResult.get(i));
			}
			return array;
		}
		
		if (List.class.isAssignableFrom(parameterType)) {
			Class<?> genericType = null;
	    	if (method != null) genericType = getMethodGenericType(method, parameterIndex);
	    	else if (field != null) genericType = getFieldGenericType(field);
	    	// The element type is the first type argument; a raw List has none and is rejected
	    	// with the method or field named.
	    	if (genericType == null)
	    		throw new IllegalArgumentException("" + (method != null ? "Method "
	    				+ method.getName() + "(" + method.getDeclaringClass() + ")" :
    					"Field " + field.getName() + "(" + field.getDeclaringClass().getName() + ")")
    					+ " must be set generic type! ");
	    	return JSON.parseArray(jsonString, genericType);
		}
		
		// Everything else, Map types included, is parsed as one JSON object.
		return JSON.parseObject(jsonString, parameterType);
	}

}
