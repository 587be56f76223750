package com.ixvavia.platform.example.hello;

import com.ixvavia.platform.component.rpc.annotation.Service;

/** The hello module's service, exported over Dubbo by the module's provider XML. */
@Service
public interface HelloService {

	String hello(String name);
}
