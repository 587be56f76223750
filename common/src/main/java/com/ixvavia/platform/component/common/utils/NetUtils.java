/*
 * Local host lookups and a TCP reachability check; each returns a fixed fallback instead of
 * throwing.
 */
package com.ixvavia.platform.component.common.utils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 网络工具类
 */
public class NetUtils {

	private static final String LOCALHOST_IP = "127.0.0.1";

	/** 本机IP地址, 取不到时返回 127.0.0.1 */
	public static String getLocalHostIPAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return LOCALHOST_IP;
		}
	}

	/** 本机主机名, 取不到时返回 localhost */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/** 在 timeout 毫秒内能否连上 ip:port */
	public static boolean canConnect(String ip, int port, int timeout) {
		Socket socket = new Socket();
		try {
			// Any failure, such as a timeout, a refusal or an unresolved host, counts as
			// unreachable; a timeout of 0 waits without limit.
			socket.connect(new InetSocketAddress(ip, port), timeout);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
}
