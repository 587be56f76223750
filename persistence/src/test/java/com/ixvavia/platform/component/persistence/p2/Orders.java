/*
 * Maps table P2_ORDER for the p2 tests and declares the named native queries and the result-set
 * mapping they look up by name. Each order points to its Customer through CUSTOMER_ID, and the
 * tests expect that field to be null after find until getCustomer runs.
 */
package com.ixvavia.platform.component.persistence.p2;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.JoinColumn;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.persistence.Id;

@Entity
@Table(name = "P2_ORDER")
@NamedNativeQueries({
		// $customer.id reads the id of the bound Customer, #ids# expands a list or array, and the
		// quoted literal in ordersIn holds placeholder signs that must stay text.
		@NamedNativeQuery(name = "p2.ordersOf", resultClass = Orders.class,
				query = "SELECT * FROM P2_ORDER WHERE CUSTOMER_ID = $customer.id AND AMOUNT >= $MinAmount ORDER BY ID"),
		@NamedNativeQuery(name = "p2.ordersIn", resultClass = Orders.class,
				query = "SELECT * FROM P2_ORDER WHERE ID IN #ids# AND ITEM <> '$x #y# ?' ORDER BY ID"),
		@NamedNativeQuery(name = "p2.orderLines", resultSetMapping = "p2.orderLine",
				query = "SELECT O.*, C.NAME AS CUSTOMER_NAME FROM P2_ORDER O JOIN P2_CUSTOMER C ON O.CUSTOMER_ID = C.ID ORDER BY O.ID"),
		@NamedNativeQuery(name = "p2.badMapping", resultSetMapping = "p2.noSuchMapping", query = "SELECT * FROM P2_ORDER") })
@SqlResultSetMapping(name = "p2.orderLine", entities = @EntityResult(entityClass = Orders.class), columns = @ColumnResult(name = "customer_name"))
public class Orders implements Serializable {
	@Id
	@Column(name = "ID")
	Long id;
	@Column(name = "ITEM")
	String item;
	@Column(name = "AMOUNT")
	Integer amount;
	@JoinColumn(name = "CUSTOMER_ID", referencedColumnName = "ID")
	Customer customer;

	public Orders() {
	}

	public Orders(String item, Integer amount, Customer customer) {
		this.item = item;
		this.amount = amount;
		this.customer = customer;
	}

	// The tests rely on this getter returning the loaded Customer even when the field was null
	// just before.
	public Customer getCustomer() {
		return customer;
	}
}
