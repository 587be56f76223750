/*
 * Resolves the real entity class of an object or class: when cglib's Enhancer reports a generated
 * proxy class, it returns the direct superclass instead, and null input gives null.
 */
package com.ixvavia.platform.component.persistence;

import net.sf.cglib.proxy.Enhancer;

public class EntityHelper {

	public static Class getEntityClass(Object entity) {
		if(entity != null) {
			Class entityClass = entity.getClass();
			// 如果是代理对象,拿到父类
			if(Enhancer.isEnhanced(entityClass)) {
				entityClass = entity.getClass().getSuperclass();
			}
			return entityClass;
		}else {
			return null;
		}
	}
	
	public static Class getEntityClass(Class clazz) {
		if(clazz != null) {
			Class entityClass = clazz;
			// 如果是代理对象,拿到父类
			if(Enhancer.isEnhanced(entityClass)) {
				entityClass = clazz.getSuperclass();
			}
			return entityClass;
		}else {
			return null;
		}
	}
	
}
