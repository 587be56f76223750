package com.ixvavia.platform.component.persistence.datasource.jndi;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Runs JNDI work against an InitialContext built from the given environment (the default JNDI
 * setup when there is none), closing the context afterwards.
 */
public class JndiTemplate {

	private Properties environment;

	public JndiTemplate() {
	}

	public JndiTemplate(Properties environment) {
		this.environment = environment;
	}

	public Object execute(JndiCallback contextCallback) throws NamingException {
		Context ctx = new InitialContext(environment == null ? null : new Hashtable<Object, Object>(environment));
		try {
			return contextCallback.doInContext(ctx);
		} finally {
			ctx.close();
		}
	}

	/**
	 * Looks the name up and checks the bound object against the required type (none when null).
	 */
	public Object lookup(final String name, Class<?> requiredType) throws NamingException {
		Object located = execute(new JndiCallback() {
			public Object doInContext(Context ctx) throws NamingException {
				Object located = ctx.lookup(name);
				if (located == null) {
					throw new NamingException("JNDI object with [" + name + "] not found");
				}
				return located;
			}
		});
		if (requiredType != null && !requiredType.isInstance(located)) {
			throw new NamingException("Object of type [" + located.getClass().getName() + "] bound under JNDI name ["
					+ name + "] is not of required type [" + requiredType.getName() + "]");
		}
		return located;
	}
}
