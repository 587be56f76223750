/*
 * Declares a runtime-retained annotation carrying a target url and an empty flag, readable through
 * reflection at run time.
 */
package com.ixvavia.platform.component.mvc.annotation.response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 转发到目标url
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Forward {
    boolean empty() default false;
    String url() default "";
}
