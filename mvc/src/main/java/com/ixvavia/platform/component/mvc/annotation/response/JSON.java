/*
 * Declares a runtime-retained annotation with an empty flag, a simply flag and an optional content
 * type, all readable through reflection.
 */
package com.ixvavia.platform.component.mvc.annotation.response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 以JSON格式返回数据
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface JSON {
    boolean empty() default false;
    boolean simply() default false;
    String contentType() default "";
}
