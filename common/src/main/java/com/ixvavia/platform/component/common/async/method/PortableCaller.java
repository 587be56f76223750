/*
 * Contract for running the call a PortableInput describes and returning its outcome.
 */
package com.ixvavia.platform.component.common.async.method;

/**
 * 调用器接口
 * @ClassName: PortableCaller
 */
public interface PortableCaller {

	public <T> PortableResult<T> call(PortableInput input) throws Exception ;
	
}
