/*
 * Unchecked error that RpcClient throws when no reference config exists for an interface and
 * version.
 */
package com.ixvavia.platform.component.rpc;

public class ServiceReferenceException extends RuntimeException {

	public ServiceReferenceException(String msg){
		
		super(msg);
	}
}
