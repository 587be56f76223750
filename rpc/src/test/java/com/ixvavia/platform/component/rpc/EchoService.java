/*
 * Echo contract that RpcContainerTest exports and calls in two versions.
 */
package com.ixvavia.platform.component.rpc;

import com.ixvavia.platform.component.rpc.annotation.Service;

@Service
public interface EchoService {
	String echo(String text);
}
