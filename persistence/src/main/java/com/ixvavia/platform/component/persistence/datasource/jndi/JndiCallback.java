/*
 * Callback that runs code against a JNDI naming Context.
 */
package com.ixvavia.platform.component.persistence.datasource.jndi;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * 获取Context回调接口
 */
public interface JndiCallback {

	Object doInContext(Context ctx) throws NamingException;

}
