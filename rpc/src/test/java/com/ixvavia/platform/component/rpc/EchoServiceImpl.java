/*
 * Echo at the default version; the v1: prefix shows which implementation answered.
 */
package com.ixvavia.platform.component.rpc;

public class EchoServiceImpl implements EchoService {
	public String echo(String text) {
		return "v1:" + text;
	}
}
