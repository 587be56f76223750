/*
 * Holds a code and an amount; its no-argument constructor and setters let it be built empty and
 * filled field by field.
 */
package com.ixvavia.platform.component.webservice;

/** A bean passed through the test web service. */
public class Item {
	private String code;
	private int amount;

	public Item() {
	}

	public Item(String code, int amount) {
		this.code = code;
		this.amount = amount;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
