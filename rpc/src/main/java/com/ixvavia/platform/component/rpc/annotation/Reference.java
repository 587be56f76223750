/*
 * Runtime-retained marker for fields that names a service version, "1.0.0" by default, the same
 * default RpcClient uses.
 */
package com.ixvavia.platform.component.rpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)   
@Retention(RetentionPolicy.RUNTIME)   
public @interface Reference {  
	public String version() default "1.0.0";
}
