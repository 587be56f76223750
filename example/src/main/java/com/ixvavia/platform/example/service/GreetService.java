package com.ixvavia.platform.example.service;

import com.ixvavia.platform.component.rpc.annotation.Service;

/** A service of the application, exported over Dubbo in each of its versions. */
@Service
public interface GreetService {

	String greet(String name);
}
