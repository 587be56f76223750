package com.ixvavia.platform.component.persistence.p2;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.persistence.support.sqlgen.Condition;
import com.ixvavia.platform.component.persistence.support.sqlgen.Condition.OPERATOR;
import com.ixvavia.platform.component.persistence.support.sqlgen.SQLGenerator;

import java.util.Arrays;

import javax.persistence.EntityManager;

import org.junit.Test;

/** Job 9: SQLGenerator's statements for an entity, run against unit p2. */
public class SQLGeneratorTest {

	@Test
	public void statementsForEntity() throws Exception {
		assertEquals("SELECT * FROM P2_CUSTOMER WHERE ID = $ID", SQLGenerator.buildSelectByIdSQL(Customer.class));
		assertEquals("DELETE FROM P2_CUSTOMER WHERE ID = $ID", SQLGenerator.buildDeleteByIdSQL(Customer.class));
		assertEquals("SELECT COUNT(*) FROM P2_CUSTOMER", SQLGenerator.buildCountSQL(Customer.class));
		assertEquals("SELECT * FROM P2_CUSTOMER WHERE ID IN (1 , 2 )", SQLGenerator.buildSelectInByIdSQL(Customer.class, 1, 2));
		String insert = SQLGenerator.buildInsertSQL(Orders.class);
		assertTrue(insert, insert.startsWith("INSERT INTO P2_ORDER (") && insert.contains("$P2_ORDER.customer.id")
				&& insert.contains("$P2_ORDER.item"));
		String update = SQLGenerator.buildUpdateSQL(Orders.class, true);
		assertTrue(update, update.contains("CUSTOMER_ID=$P2_ORDER.customer.id") && update.endsWith(" WHERE ID = $P2_ORDER.id"));
		assertFalse(SQLGenerator.buildUpdateSQL(Orders.class, false).contains("CUSTOMER_ID"));

		EntityManager em = P2Fixture.reset();
		Customer ann = P2Fixture.customer(em, "Ann", "Oslo");
		Customer bob = P2Fixture.customer(em, "Bob", "Rome");
		P2Fixture.customer(em, "Cid", "Oslo");
		String in = SQLGenerator.buildSelectByConditoinSQL(Customer.class, new Condition("ID", OPERATOR.IN));
		assertEquals("SELECT * FROM P2_CUSTOMER WHERE ID IN #ID#", in);
		assertEquals(2, em.createNativeQuery(in, Customer.class).setParameter("id", Arrays.asList(ann.id, bob.id))
				.getResultList().size());
		String like = SQLGenerator.buildCountByConditionSQL(Customer.class, new Condition("NAME", OPERATOR.LIKE));
		assertEquals(1L, em.createNativeQuery(like, Long.class).setParameter("NAME", "B%").getSingleResult());
		em.createNativeQuery(SQLGenerator.buildDeleteByConditionSQL(Customer.class, new Condition("CITY", OPERATOR.EQUAL)))
				.setParameter("CITY", "Oslo").executeUpdate();
		assertEquals(1, em.createNativeQuery(SQLGenerator.buildSelectAllSQL(Customer.class)).getResultList().size());
	}
}
