/*
 * Runtime field annotation that gives a sort position, index defaulting to 0, and a direction
 * string defaulting to "asc".
 */
package com.ixvavia.platform.component.persistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
	int index() default 0;
	String sort() default "asc";
}
