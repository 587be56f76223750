/*
 * Runtime-retained type marker that ProviderRegistryManager reads to pick an implementation's
 * version when no version is given.
 */
package com.ixvavia.platform.component.rpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)   
@Retention(RetentionPolicy.RUNTIME)   
public @interface Version {  
	public String value() default "1.0.0";
}
