/*
 * Local GreetService implementation registered under version 2.0.0, answering with a "v2 hello "
 * prefix.
 */
package com.ixvavia.platform.example.service;

import com.ixvavia.platform.component.rpc.annotation.Version;

/** Version 2.0.0 of GreetService. */
@Version("2.0.0")
public class GreetServiceV2 implements GreetService {

	public String greet(String name) {
		return "v2 hello " + name;
	}
}
