/*
 * Reflection helpers that gather annotated fields and methods from a class and its superclasses.
 * Both walk upward from the given class and stop before Object, reading declared members, so
 * private and protected members are included. Members of the subclass come first in the result.
 */
package com.ixvavia.platform.component.common.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 注解工具类
 */
public class AnnotationUtils {

	/** clazz 及其父类中带 annotationClass 注解的字段, 没有时返回空数组 */
	public static Field[] getAnnotatedFields(Class clazz, Class<? extends Annotation> annotationClass) {
		List<Field> result = new ArrayList<Field>();
		// A null clazz or an interface whose chain ends immediately gives an empty array rather
		// than an exception.
		for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(annotationClass)) {
					result.add(field);
				}
			}
		}
		return result.toArray(new Field[result.size()]);
	}

	/** clazz 及其父类中带 annotationClass 注解的方法(被子类覆盖的只取子类的), 没有时返回空数组 */
	public static Method[] getAnnotatedMethods(Class clazz, Class<? extends Annotation> annotationClass) {
		List<Method> result = new ArrayList<Method>();
		Set<String> signatures = new HashSet<String>();
		for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// The key is the name plus the parameter types, for example "save[class
				// java.lang.String]"; because subclasses are visited first, the first annotated
				// method with a given key is kept and later ones with the same key are dropped.
				String signature = method.getName() + Arrays.toString(method.getParameterTypes());
				if (method.isAnnotationPresent(annotationClass) && signatures.add(signature)) {
					result.add(method);
				}
			}
		}
		return result.toArray(new Method[result.size()]);
	}
}
