/*
 * Callback contract for asynchronous calls that receive a result value or a throwable, with a
 * serializable no-op implementation shared through one static instance.
 */
package com.ixvavia.platform.component.common.async;

import java.io.Serializable;

/**
 * 异步调用回调接口<br>
 * @see AsyncHandler
 */
public interface AsyncCallback extends Serializable{

	/**异步回调方法,请不要在该方法中抛出任何异常*/
	void doCallBack(Object value,Throwable e);
	
	public static class NullAsynCallback implements AsyncCallback{

		private static final long serialVersionUID = -3219948856615258903L;

		public void doCallBack(Object value, Throwable e) {
			//no operation!
		}
		public static final AsyncCallback INSTANCE = new NullAsynCallback();
	};
}
