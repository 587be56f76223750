/*
 * Echo exported under version 2.0.0; its v2: prefix identifies it in the tests.
 */
package com.ixvavia.platform.component.rpc;

import com.ixvavia.platform.component.rpc.annotation.Version;

@Version("2.0.0")
public class EchoServiceV2 implements EchoService {
	public String echo(String text) {
		return "v2:" + text;
	}
}
