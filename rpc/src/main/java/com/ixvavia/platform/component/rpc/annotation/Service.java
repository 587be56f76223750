/*
 * Runtime-retained type marker; RpcContainer scans for it and exports annotated interfaces through
 * their implementations.
 */
package com.ixvavia.platform.component.rpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)   
@Retention(RetentionPolicy.RUNTIME)   
public @interface Service {   
}
