/*
 * Runtime field annotation that marks a field as a query condition, with an optional alias and a
 * comparison operator that defaults to EQUAL.
 */
package com.ixvavia.platform.component.persistence.annotation;

import com.ixvavia.platform.component.persistence.support.sqlgen.Condition.OPERATOR;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Condition {
	String alias() default "";
	OPERATOR operator()  default OPERATOR.EQUAL;
}
