/*
 * Scans every class of the context loader and checks that Shape and Circle are found as @Marker
 * classes but the unannotated AbstractShape is not. It also checks that ClassRepository records
 * Shape as an interface whose implementations are Circle alone, with no duplicate even after a
 * second scan.
 */
package com.ixvavia.platform.component.common.repository;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnnotationRepositoryTest {

	@Test
	public void findsAnnotatedClassesAndImplementations() {
		AnnotationRepository repository = new AnnotationRepository(Thread.currentThread().getContextClassLoader());
		repository.scanAnnotation(".*");
		List<Class<?>> classes = Arrays.asList(repository.getAnnotatedClasses(Marker.class));
		assertTrue(classes.contains(Shape.class));
		assertTrue(classes.contains(Circle.class));
		assertFalse(classes.contains(AbstractShape.class));

		ClassInfo info = ClassRepository.getClassInfo(Shape.class.getName());
		assertTrue(info.isInterface());
		// only concrete classes count as implementations, each once
		repository.scanAnnotation(".*");
		assertEquals(Arrays.asList(Circle.class.getName()), info.getImplementClasses());
		// AbstractShape's superclass is java.lang.Object, so that name is the expected super type.
		assertEquals(AbstractShape.class.getSuperclass().getName(),
				ClassRepository.getClassInfo(AbstractShape.class.getName()).getSuperType());
	}
}
