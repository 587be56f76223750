package com.ixvavia.platform.example.hello;

import com.ixvavia.platform.component.mvc.annotation.Exported;

/** The hello module's implementation, also exported (@Exported) to the other modules. */
@Exported
public class HelloServiceImpl implements HelloService {

	public String hello(String name) {
		return "hello " + name + " from module hello";
	}

	@Override
	public String toString() {
		return hello("exported");
	}
}
