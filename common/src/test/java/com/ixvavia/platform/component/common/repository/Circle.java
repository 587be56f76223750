/*
 * Concrete @Marker Shape, found by scans and loaded by module tests.
 */
package com.ixvavia.platform.component.common.repository;

@Marker
public class Circle implements Shape {
}
