/*
 * Returns hello plus the name; the tests reach it through Dubbo references.
 */
package com.ixvavia.platform.component.rpc;

public class GreetServiceImpl implements GreetService {
	public String greet(String name) {
		return "hello " + name;
	}
}
