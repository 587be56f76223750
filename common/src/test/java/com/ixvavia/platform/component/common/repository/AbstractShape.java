/*
 * Unannotated abstract Shape, expected to be excluded from annotated classes and from
 * implementations.
 */
package com.ixvavia.platform.component.common.repository;

public abstract class AbstractShape implements Shape {
}
