package com.ixvavia.platform.example.hello;

/** The hello module's implementation, a class of the module alone, exported over Dubbo. */
public class HelloServiceImpl implements HelloService {

	public String hello(String name) {
		return "hello " + name + " from module hello";
	}
}
