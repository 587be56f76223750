/*
 * Runs one ordered sequence on a DASDaoSupport after P2Fixture.reset. It inserts Ann, Bob, Cid and
 * Dan, moves Ann to Bergen, then reads by example, by criteria and by page, switches to unit
 * p2paging for native paged SQL, and ends with a delete. Each expected list follows from the rows
 * the earlier steps leave, so changing an earlier step changes the later expectations.
 */
package com.ixvavia.platform.component.persistence.p2;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.persistence.query.Page;
import com.ixvavia.platform.component.persistence.query.SQLQuery;
import com.ixvavia.platform.component.persistence.query.condition.CriteriaQuery;
import com.ixvavia.platform.component.persistence.query.condition.Orderby;
import com.ixvavia.platform.component.persistence.query.condition.WhereExpression;
import com.ixvavia.platform.component.persistence.support.dao.DASDaoSupport;
import com.ixvavia.platform.component.persistence.support.sqlgen.Condition.OPERATOR;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 8: DAOSupport through DASDaoSupport on units p2 and p2paging (native paging). */
public class DAOSupportTest {

	private static String names(List<?> customers) {
		StringBuilder sb = new StringBuilder();
		for (Object c : customers) {
			sb.append(((Customer) c).name).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void insertUpdateDeleteFindExampleCriteriaAndPages() throws Exception {
		P2Fixture.reset();
		DASDaoSupport dao = new DASDaoSupport();
		dao.setPersistenceUnit("p2");
		// one factory, and so one pool, for all of the DAO's calls
		assertSame(((SQLQuery) dao.createNamedNativeQuery("p2.ordersOf")).getEntityManager().getEntityManagerFactory(),
				((SQLQuery) dao.createNamedNativeQuery("p2.ordersOf")).getEntityManager().getEntityManagerFactory());
		Customer ann = null;
		for (String[] nc : new String[][] { { "Ann", "Oslo" }, { "Bob", "Rome" }, { "Cid", "Oslo" }, { "Dan", "Oslo" } }) {
			Customer c = new Customer(nc[0], nc[1]);
			dao.insert(c);
			// Keeps the first customer; its id is used below, so insert must have set it.
			ann = ann == null ? c : ann;
		}
		Customer patch = new Customer(null, "Bergen");
		patch.id = ann.id;
		dao.update(patch); // a null property keeps its column
		Customer found = (Customer) dao.find(patch);
		// The name is kept and the city changed, so the update wrote only the non-null property.
		assertEquals("Ann Bergen", found.name + " " + found.city);
		assertEquals(4, dao.findAll(Customer.class).size());

		// query by example: NAME has @Condition(LIKE) and @Order(desc)
		assertEquals("Dan Ann", names(dao.createEntitiesQuery(new Customer("%n", null)).getResultList()));

		CriteriaQuery criteria = new CriteriaQuery();
		criteria.setEntityClass(Customer.class.getName());
		// Oslo and Rome now match Bob, Cid and Dan, since Ann has moved to Bergen.
		criteria.appendExpr(new WhereExpression("city", OPERATOR.IN, Arrays.asList("Oslo", "Rome")));
		criteria.appendOrder(new Orderby("name", "asc"));
		assertEquals("Bob Cid Dan", names(dao.createCriteriaQuery(criteria).getResultList()));
		// Page 2 of size 2 over Bob, Cid and Dan holds only Dan, and the total counts all 3 rows.
		Page page = new Page(2, 2, true);
		assertEquals("Dan", names(dao.executeCriteriaPageQuery(criteria, page)));
		assertEquals(3, page.getTotalCount());

		page = new Page(5, 2, true); // beyond the last page: the last one is given
		// Oslo has Cid and Dan, a single page of 2, so page 5 returns that page, sorted by name
		// descending.
		assertEquals("Dan Cid", names(dao.executeEntitiesPageQuery(new Customer(null, "Oslo"), page)));
		assertEquals(2, page.getTotalCount());

		dao.setPersistenceUnit("p2paging");
		// The Oslo rows ordered by NAME are Cid then Dan, so page 2 of size 1 is Dan.
		page = new Page(2, 1, true);
		assertEquals("Dan", names(dao.executeUnnamedNativePageQuery("SELECT * FROM P2_CUSTOMER ORDER BY NAME",
				new Customer(null, "Oslo"), page)));
		assertEquals(2, page.getTotalCount());
		page = new Page(1, 10, true); // SQL without WHERE and ORDER still gets the example's criteria
		assertEquals(2, dao.executeUnnamedNativePageQuery("SELECT * FROM P2_CUSTOMER", new Customer(null, "Oslo"), page).size());
		assertEquals(2, page.getTotalCount());

		dao.delete(found);
		// find returns null for a customer that has been deleted.
		assertNull(dao.find(found));
		assertEquals(3, dao.findAll(Customer.class).size());
	}
}
