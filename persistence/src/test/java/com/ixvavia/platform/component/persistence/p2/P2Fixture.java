/*
 * Gives each p2 test an EntityManager over empty tables and persists customers at version 1. reset
 * registers the named queries in the shared QueryRepository only once, creates both tables when
 * absent and deletes orders before customers.
 */
package com.ixvavia.platform.component.persistence.p2;

import com.ixvavia.platform.component.persistence.query.QueryRepository;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

/**
 * Unit "p2" (H2 in memory): tables P2_CUSTOMER and P2_ORDER, emptied for each test, and the named
 * queries of Orders (annotations) and orm-p2.xml.
 */
class P2Fixture {

	static EntityManager reset() throws Exception {
		EntityManager em = Persistence.createEntityManagerFactory("p2").createEntityManager();
		QueryRepository queries = QueryRepository.getInstance();
		// The repository is a process-wide singleton; p2.customersIn from orm-p2.xml marks that
		// both sources were already parsed.
		if (!queries.containsNamedSQLTemplate("p2.customersIn")) {
			queries.parseEntities(new Class[] { Customer.class, Orders.class });
			queries.parseMappingFile(P2Fixture.class.getClassLoader(), P2Fixture.class.getResource("/orm-p2.xml"));
		}
		em.createNativeQuery("CREATE TABLE IF NOT EXISTS P2_CUSTOMER (ID BIGINT PRIMARY KEY, NAME VARCHAR(50),"
				+ " CITY VARCHAR(50), VERSION INT)").executeUpdate();
		em.createNativeQuery("CREATE TABLE IF NOT EXISTS P2_ORDER (ID BIGINT PRIMARY KEY, ITEM VARCHAR(50),"
				+ " AMOUNT INT, CUSTOMER_ID BIGINT)").executeUpdate();
		em.createNativeQuery("DELETE FROM P2_ORDER").executeUpdate();
		em.createNativeQuery("DELETE FROM P2_CUSTOMER").executeUpdate();
		return em;
	}

	static Customer customer(EntityManager em, String name, String city) {
		Customer c = new Customer(name, city);
		// Starting at 1 makes the first merge give 2, as EntityCrudTest expects.
		c.version = 1;
		em.persist(c);
		return c;
	}
}
