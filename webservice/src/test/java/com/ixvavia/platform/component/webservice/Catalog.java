/*
 * Declares a SOAP-published interface with three operations and two package-private
 * implementations that differ only in their @Priority value and in their results.
 */
package com.ixvavia.platform.component.webservice;

import com.ixvavia.platform.component.webservice.annotation.Priority;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

/** A test web service with two implementations: the lower @Priority value serves the calls. */
@WebService
public interface Catalog {
	String greet(String name);

	Item item(String code);

	List<Item> items(String code, int count);
}

/**
 * The replies of this class return null items, so a test reply with data shows it was not chosen.
 */
@Priority(7)
class SlowCatalog implements Catalog {
	public String greet(String name) {
		return "slow " + name;
	}

	public Item item(String code) {
		return null;
	}

	public List<Item> items(String code, int count) {
		return null;
	}
}

@Priority(2)
class FastCatalog implements Catalog {
	public String greet(String name) {
		return "fast " + name;
	}

	public Item item(String code) {
		// The amount is the code's length, so "abc" gives 3.
		return new Item(code, code.length());
	}

	public List<Item> items(String code, int count) {
		// A negative count throws, and zero gives an empty list.
		if (count < 0)
			throw new IllegalArgumentException("count must not be negative");
		List<Item> items = new ArrayList<Item>();
		for (int i = 1; i <= count; i++) {
			// The counter starts at 1: code "x" with count 2 gives x1/10 and x2/20.
			items.add(new Item(code + i, i * 10));
		}
		return items;
	}
}
