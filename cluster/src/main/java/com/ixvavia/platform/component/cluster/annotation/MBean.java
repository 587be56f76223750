/*
 * A type-level annotation, kept at run time so reflection can read it, carrying one required name
 * string.
 */
package com.ixvavia.platform.component.cluster.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MBean {
	String name();
}
