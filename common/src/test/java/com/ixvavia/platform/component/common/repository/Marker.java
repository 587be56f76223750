/*
 * Runtime retention lets reflection see it on loaded classes.
 */
package com.ixvavia.platform.component.common.repository;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Marker {
}
