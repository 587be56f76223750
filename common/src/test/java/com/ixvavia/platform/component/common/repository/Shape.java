/*
 * Annotated interface that Circle implements, used as a scan target.
 */
package com.ixvavia.platform.component.common.repository;

@Marker
public interface Shape {
}
