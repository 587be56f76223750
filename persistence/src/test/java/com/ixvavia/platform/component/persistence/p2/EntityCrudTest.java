/*
 * Runs one p2 customer through persist, find, merge, refresh and remove, with its version counter
 * guarding merges, and links an order to it through a lazily filled join column. At the end, both
 * rows are gone.
 */
package com.ixvavia.platform.component.persistence.p2;

import static org.junit.Assert.*;

import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;

import org.junit.Test;

/** Job 2: entity CRUD through the EntityManager of unit p2. */
public class EntityCrudTest {

	@Test
	public void persistFindMergeRefreshRemoveAndLazyJoinColumn() throws Exception {
		EntityManager em = P2Fixture.reset();
		Customer ann = P2Fixture.customer(em, "Ann", "Oslo");
		assertTrue(ann.id > 0);

		Customer found = em.find(Customer.class, ann.id);
		assertEquals("Oslo", found.city);
		found.name = "Anna";
		em.merge(found);
		// The assertion requires merge to raise the version on the object it was given, from the 1
		// set by P2Fixture.customer to 2.
		assertEquals(2, found.version.intValue());
		try {
			em.merge(ann); // still version 1
			fail();
		} catch (OptimisticLockException expected) {
		}
		em.refresh(ann);
		assertEquals("Anna", ann.name);
		assertEquals(2, ann.version.intValue());

		Orders pen = new Orders("pen", 3, ann);
		em.persist(pen);
		Orders loaded = em.find(Orders.class, pen.id);
		assertNull(loaded.customer); // not loaded before the getter runs
		assertEquals("Anna", loaded.getCustomer().name);

		em.remove(loaded);
		em.remove(found);
		assertNull(em.find(Orders.class, pen.id));
		assertNull(em.find(Customer.class, ann.id));
	}
}
