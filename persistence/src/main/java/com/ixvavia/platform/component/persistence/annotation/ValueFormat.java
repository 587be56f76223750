/*
 * Runtime field annotation that names the ValueFormatter class for a field. formatClass has no
 * default, so every use must supply it.
 */
package com.ixvavia.platform.component.persistence.annotation;

import com.ixvavia.platform.component.persistence.mapping.ValueFormatter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValueFormat {
	Class<ValueFormatter> formatClass();
}
