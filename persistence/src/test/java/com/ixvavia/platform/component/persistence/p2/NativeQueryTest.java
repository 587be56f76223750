/*
 * Runs native SQL through the p2 EntityManager. Named queries from Orders and orm-p2.xml are bound
 * by name, list or array and mapped to entities, columns or plain rows. Ad-hoc SQL uses $name and
 * positional placeholders, runs updates and returns MappingEntity rows when no class is given.
 * Each test starts from P2Fixture.reset, so rows never carry over.
 */
package com.ixvavia.platform.component.persistence.p2;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.persistence.mapping.MappingEntity;
import com.ixvavia.platform.component.persistence.query.NamedQueryNotFoundException;
import com.ixvavia.platform.component.persistence.query.ResultsetMappingNotFoundException;

import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

/** Jobs 4 and 5: named native queries (annotations, orm-p2.xml) and ad-hoc native SQL. */
public class NativeQueryTest {

	@Test
	public void namedNativeQueries() throws Exception {
		EntityManager em = P2Fixture.reset();
		Customer ann = P2Fixture.customer(em, "Ann", "Oslo");
		Customer bob = P2Fixture.customer(em, "Bob", "Rome");
		Orders pen = new Orders("pen", 3, ann), ink = new Orders("ink", 5, ann), cap = new Orders("cap", 7, bob);
		for (Orders o : Arrays.asList(pen, ink, cap)) {
			em.persist(o);
		}
		// $customer.id reads a property of the parameter; names ignore case
		List<Orders> orders = em.createNamedQuery("p2.ordersOf").setParameter("CUSTOMER", ann)
				.setParameter("minamount", 4).getResultList();
		// Of Ann's pen (3) and ink (5), only ink meets AMOUNT >= 4; Bob's cap (7) fails the
		// customer id.
		assertEquals(1, orders.size());
		assertEquals("ink", orders.get(0).item);
		// #ids# takes a list; quoted text is left alone; paging
		orders = em.createNamedQuery("p2.ordersIn").setParameter("ids", Arrays.asList(pen.id, ink.id, cap.id))
				.setFirstResult(1).setMaxResults(1).getResultList();
		// All three ids match; skipping one and keeping one leaves the second row in ID order,
		// ink.
		assertEquals(1, orders.size());
		assertEquals("ink", orders.get(0).item);
		// An array binds like a list, and setMaxResults(0) must still return all three rows, not
		// none.
		assertEquals(3, em.createNamedQuery("p2.ordersIn").setParameter("ids", new Object[] { pen.id, ink.id, cap.id })
				.setMaxResults(0).getResultList().size());
		// result-set mapping with an entity and a column
		List<Object[]> lines = em.createNamedQuery("p2.orderLines").getResultList();
		// Rows follow O.ID, so the third is Bob's cap, with the entity at index 0 and
		// CUSTOMER_NAME at index 1.
		assertEquals(3, lines.size());
		assertEquals("cap", ((Orders) lines.get(2)[0]).item);
		assertEquals("Bob", lines.get(2)[1]);
		// orm-p2.xml: result class, and a mapping of column LABEL to field name
		List<Customer> customers = em.createNamedQuery("p2.customersIn").setParameter("city", "Rome").getResultList();
		assertEquals(bob.id, customers.get(0).id);
		customers = em.createNamedQuery("p2.customerLabels").getResultList();
		assertEquals("Ann@Oslo", customers.get(0).name);
		try {
			em.createNamedQuery("p2.none");
			fail();
		} catch (NamedQueryNotFoundException expected) {
		}
		try {
			// The name resolves here, so the failure comes only on execution, when
			// p2.noSuchMapping is looked up.
			em.createNamedQuery("p2.badMapping").getResultList();
			fail();
		} catch (ResultsetMappingNotFoundException expected) {
		}
	}

	@Test
	public void adHocNativeSql() throws Exception {
		EntityManager em = P2Fixture.reset();
		P2Fixture.customer(em, "Ann", "Oslo");
		P2Fixture.customer(em, "Bob", "Rome");
		List<?> rows = em.createNativeQuery("SELECT NAME AS customer_name FROM P2_CUSTOMER WHERE CITY = $city")
				.setParameter("city", "Oslo").getResultList();
		// Without a result class each row is a MappingEntity whose alias is found in a different
		// case.
		assertEquals("Ann", ((MappingEntity) rows.get(0)).getColumnValue("Customer_Name"));
		Customer bob = (Customer) em.createNativeQuery("SELECT * FROM P2_CUSTOMER WHERE NAME = ?", Customer.class)
				.setParameter(1, "Bob").getSingleResult();
		assertEquals("Rome", bob.city);
		// ?1 binds like ?, and a single result with no matching row is null rather than an
		// exception.
		assertNull(em.createNativeQuery("SELECT * FROM P2_CUSTOMER WHERE NAME = ?1", Customer.class)
				.setParameter(1, "Zed").getSingleResult());
		assertEquals(1, em.createNativeQuery("UPDATE P2_CUSTOMER SET CITY = $c WHERE NAME = $n")
				.setParameter("c", "Bergen").setParameter("n", "Ann").executeUpdate());
		// createQuery takes plain SQL here too; alias N is read back as n.
		MappingEntity row = (MappingEntity) em.createQuery("SELECT COUNT(*) AS N FROM P2_CUSTOMER WHERE CITY = 'Bergen'")
				.getSingleResult();
		assertEquals(1, ((Number) row.getColumnValue("n")).intValue());
		// With Long.class the count is a bare value; the Bergen update left two rows.
		assertEquals(2, ((Number) em.createNativeQuery("SELECT COUNT(*) FROM P2_CUSTOMER", Long.class)
				.getSingleResult()).intValue());
	}
}
