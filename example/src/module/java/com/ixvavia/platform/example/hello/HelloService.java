package com.ixvavia.platform.example.hello;

import com.ixvavia.platform.component.mvc.annotation.Exported;
import com.ixvavia.platform.component.rpc.annotation.Service;

/** The hello module's service, exported over Dubbo and (@Exported) visible to the framework and other modules. */
@Exported
@Service
public interface HelloService {

	String hello(String name);
}
