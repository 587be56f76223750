/*
 * Checks the SQL text SQLGenerator builds from entity mappings, then runs the generated statements
 * against three p2 customers to see their placeholders bind. A second test gives EntityRepository
 * two nested entities with an unnamed id column, an array join and no id field, and checks the
 * metadata and update SQL derived for them.
 */
package com.ixvavia.platform.component.persistence.p2;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.mapping.JoinColumnMetadata;
import com.ixvavia.platform.component.persistence.support.sqlgen.Condition;
import com.ixvavia.platform.component.persistence.support.sqlgen.Condition.OPERATOR;
import com.ixvavia.platform.component.persistence.support.sqlgen.SQLGenerator;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.JoinColumn;

import org.junit.Test;

/** Job 9: SQLGenerator's statements for an entity, run against unit p2. */
public class SQLGeneratorTest {

	@Test
	public void statementsForEntity() throws Exception {
		assertEquals("SELECT * FROM P2_CUSTOMER WHERE ID = $ID", SQLGenerator.buildSelectByIdSQL(Customer.class));
		assertEquals("DELETE FROM P2_CUSTOMER WHERE ID = $ID", SQLGenerator.buildDeleteByIdSQL(Customer.class));
		assertEquals("SELECT COUNT(*) FROM P2_CUSTOMER", SQLGenerator.buildCountSQL(Customer.class));
		// Literal ids are inlined each followed by a space, giving (1 , 2 ).
		assertEquals("SELECT * FROM P2_CUSTOMER WHERE ID IN (1 , 2 )", SQLGenerator.buildSelectInByIdSQL(Customer.class, 1, 2));
		String insert = SQLGenerator.buildInsertSQL(Orders.class);
		// Insert and update address fields through the table name, as in $P2_ORDER.customer.id for
		// the join column.
		assertTrue(insert, insert.startsWith("INSERT INTO P2_ORDER (") && insert.contains("$P2_ORDER.customer.id")
				&& insert.contains("$P2_ORDER.item"));
		String update = SQLGenerator.buildUpdateSQL(Orders.class, true);
		assertTrue(update, update.contains("CUSTOMER_ID=$P2_ORDER.customer.id") && update.endsWith(" WHERE ID = $P2_ORDER.id"));
		assertFalse(SQLGenerator.buildUpdateSQL(Orders.class, false).contains("CUSTOMER_ID"));

		EntityManager em = P2Fixture.reset();
		Customer ann = P2Fixture.customer(em, "Ann", "Oslo");
		Customer bob = P2Fixture.customer(em, "Bob", "Rome");
		P2Fixture.customer(em, "Cid", "Oslo");
		// An IN condition becomes a #ID# list placeholder, bound below under the lower-case name
		// id with Ann's and Bob's ids.
		String in = SQLGenerator.buildSelectByConditionSQL(Customer.class, new Condition("ID", OPERATOR.IN));
		assertEquals("SELECT * FROM P2_CUSTOMER WHERE ID IN #ID#", in);
		assertEquals(2, em.createNativeQuery(in, Customer.class).setParameter("id", Arrays.asList(ann.id, bob.id))
				.getResultList().size());
		// IN values are bound where the query runs; no ids delete or update no row
		assertEquals(2, em.createNativeQuery(SQLGenerator.buildSelectInByColumnSQL(Customer.class, "NAME", "Ann", "Bob"),
				Customer.class).setParameter(1, "Ann").setParameter(2, "Bob").getResultList().size());
		assertEquals(0, em.createNativeQuery(SQLGenerator.buildDeleteByIdInSQL(Customer.class)).executeUpdate());
		assertEquals(0, em.createNativeQuery(SQLGenerator.buildUpdateSQL(Customer.class, new String[] { "CITY" }))
				.setParameter("CITY", "Rome").executeUpdate());
		String like = SQLGenerator.buildCountByConditionSQL(Customer.class, new Condition("NAME", OPERATOR.LIKE));
		// Only Bob matches NAME LIKE 'B%', so the count is 1 as a Long.
		assertEquals(1L, em.createNativeQuery(like, Long.class).setParameter("NAME", "B%").getSingleResult());
		em.createNativeQuery(SQLGenerator.buildDeleteByConditionSQL(Customer.class, new Condition("CITY", OPERATOR.EQUAL)))
				.setParameter("CITY", "Oslo").executeUpdate();
		// Deleting the Oslo rows removes Ann and Cid, leaving Bob.
		assertEquals(1, em.createNativeQuery(SQLGenerator.buildSelectAllSQL(Customer.class)).getResultList().size());
		// The column IN delete binds its value by position and removes Bob.
		assertEquals(1, em.createNativeQuery(SQLGenerator.buildDeleteByColumnInSQL(Customer.class, "NAME", "Bob"))
				.setParameter(1, "Bob").executeUpdate());
	}

	@Entity
	static class Buyer {
		@Id
		@Column
		Long id;
		@JoinColumn(name = "CUSTOMER_ID", referencedColumnName = "CUSTOMER_ID")
		Orders[] orders;
	}

	@Entity
	static class Purchase {
		@Column
		String item;
		@JoinColumn(name = "BUYER_ID")
		Buyer buyer;
	}

	@Test
	public void mappingWithUnnamedIdColumnArrayJoinAndNoKey() {
		JoinColumnMetadata buyer = (JoinColumnMetadata) EntityRepository.getInstance().getColumnMetadata(Purchase.class, "BUYER_ID");
		// No table name is set, so the lookup SQL uses the class name Buyer, bound from the
		// BUYER_ID value.
		assertEquals("SELECT * FROM Buyer WHERE ID=$BUYER_ID", buyer.getColumnDefinition());
		Buyer b = new Buyer();
		// A list set on the array-typed orders field arrives as an array of one element.
		EntityRepository.getInstance().getColumnMetadata(Buyer.class, "orders").setFieldValue(b, Arrays.asList(new Orders()));
		assertEquals(1, b.orders.length);
		assertEquals("UPDATE Purchase SET ITEM=$ITEM WHERE ID IN (1, 2 )",
				SQLGenerator.buildUpdateSQL(Purchase.class, new String[] { "ITEM" }, 1L, 2L));
	}
}
