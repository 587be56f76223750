/*
 * Local GreetService implementation registered under version 1.0.0, answering with a "v1 hello "
 * prefix.
 */
package com.ixvavia.platform.example.service;

import com.ixvavia.platform.component.rpc.annotation.Version;

/** Version 1.0.0 of GreetService. */
@Version("1.0.0")
public class GreetServiceV1 implements GreetService {

	public String greet(String name) {
		return "v1 hello " + name;
	}
}
