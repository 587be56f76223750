/*
 * Entity for P2_CUSTOMER: ID is its key and VERSION a @Version column. NAME's @Condition LIKE and
 * @Order index 1 desc are what query-by-example uses to match names and sort them.
 */
package com.ixvavia.platform.component.persistence.p2;

import com.ixvavia.platform.component.persistence.annotation.Condition;
import com.ixvavia.platform.component.persistence.annotation.Order;
import com.ixvavia.platform.component.persistence.support.sqlgen.Condition.OPERATOR;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

@Entity
@Table(name = "P2_CUSTOMER")
public class Customer implements Serializable {
	@Id
	@Column(name = "ID")
	Long id;
	@Column(name = "NAME")
	@Condition(operator = OPERATOR.LIKE)
	@Order(index = 1, sort = "desc")
	String name;
	@Column(name = "CITY")
	String city;
	@Version
	@Column(name = "VERSION")
	Integer version;

	public Customer() {
	}

	/**
	 * Leaves id and version null; a null name or city lets the instance serve as a partial example
	 * or a patch.
	 */
	public Customer(String name, String city) {
		this.name = name;
		this.city = city;
	}
}
