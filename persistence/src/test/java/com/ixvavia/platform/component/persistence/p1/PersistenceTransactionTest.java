/*
 * Checks factory creation for unit p1, then drives one EntityTransaction through four scenarios on
 * P1_TX, each marked by row ids: a nested commit (2), a plain rollback (3), an inner rollback
 * under an outer transaction (4), and suspend and resume around another manager's transaction (5
 * and 6). Counts are read after each transaction ends.
 */
package com.ixvavia.platform.component.persistence.p1;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.persistence.EntityManagerExt;
import com.ixvavia.platform.component.persistence.EntityManagerFactoryImpl;
import com.ixvavia.platform.component.persistence.EntityManagerImpl;
import com.ixvavia.platform.component.transaction.TransactionException;

import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;

import org.junit.Test;

/** Jobs 1 and 3: a unit gives an EntityManager; its transactions commit, roll back, nest, suspend and resume. */
public class PersistenceTransactionTest {

	@Test
	public void unitGivesEntityManager() {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("p1");
		assertTrue(emf.createEntityManager() instanceof EntityManagerImpl);
		// The product name reported for unit p1's database must be H2.
		assertEquals("H2", ((EntityManagerFactoryImpl) emf).getDatabaseProductName());
		try {
			// A unit that is not declared makes factory creation throw PersistenceException.
			Persistence.createEntityManagerFactory("p1-undeclared");
			fail();
		} catch (PersistenceException expected) {
		}
	}

	@Test
	public void commitRollbackNestingSuspendAndResume() {
		EntityManagerExt em = P1.em("p1");
		P1.update(em, "create table if not exists P1_TX (ID int primary key)");
		P1.update(em, "delete from P1_TX");
		EntityTransaction tx = em.getTransaction();

		tx.begin();
		P1.update(em, "insert into P1_TX values (1)");
		tx.begin(); // nested: counted, the inner commit ends nothing
		P1.update(em, "insert into P1_TX values (2)");
		tx.commit();
		assertTrue(tx.isActive());
		tx.commit();
		assertFalse(tx.isActive());
		// Row 2 was inserted inside the inner transaction and was kept by the outer commit.
		assertEquals(1, P1.count(em, "P1_TX", 2));

		tx.begin();
		P1.update(em, "insert into P1_TX values (3)");
		tx.rollback();
		assertEquals(0, P1.count(em, "P1_TX", 3));

		tx.begin();
		tx.begin();
		P1.update(em, "insert into P1_TX values (4)");
		tx.rollback(); // inner rollback only marks the transaction
		// After the inner rollback the transaction stays open, but it is marked rollback-only.
		assertTrue(tx.getRollbackOnly());
		try {
			// Committing a rollback-only transaction throws TransactionException, and row 4 is
			// rolled back.
			tx.commit();
			fail();
		} catch (TransactionException expected) {
		}
		assertEquals(0, P1.count(em, "P1_TX", 4));

		// A transaction begun by another factory's manager is suspended while em works, then resumed.
		EntityManagerExt other = P1.em("p1");
		other.getTransaction().begin();
		em.suspendTransaction();
		// While suspended, em's own transaction reports itself as not active.
		assertFalse(tx.isActive());
		em.resumeTransaction();
		assertTrue(other.getTransaction().isActive());
		P1.update(em, "insert into P1_TX values (5)");
		P1.update(other, "insert into P1_TX values (6)");
		other.getTransaction().rollback();
		// Row 5, inserted by em, stays; row 6, inserted by other, goes with other's rollback.
		assertEquals(1, P1.count(em, "P1_TX", 5));
		assertEquals(0, P1.count(em, "P1_TX", 6));
	}
}
