package com.ixvavia.platform.component.common.async;

import java.util.concurrent.TimeoutException;

/**异步调用返回的句柄*/
public interface AsyncHandler {

	/**返回结果*/
	Object getObject() throws Exception;
	
	/**返回结果,如果在指定毫秒数内未完成,那么抛出TimeoutException*/
	Object getObject(long milliseconds) throws TimeoutException,Exception;
	
	/**是否已经调用完成*/
	boolean isCompleted();
}
