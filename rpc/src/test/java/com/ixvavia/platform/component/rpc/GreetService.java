package com.ixvavia.platform.component.rpc;

/** Exported only because the provider XML names it. */
public interface GreetService {
	String greet(String name);
}
