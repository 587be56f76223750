package com.ixvavia.platform.example;

import java.io.Serializable;

/** A bean bound from request parameters such as user.name or users[0].age. */
public class Person implements Serializable {

	private String name;
	private int age;
	private Person partner;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Person getPartner() {
		return partner;
	}

	public void setPartner(Person partner) {
		this.partner = partner;
	}
}
