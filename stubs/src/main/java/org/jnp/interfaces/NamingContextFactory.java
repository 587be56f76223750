/*
 * Stand-in for JBoss's JNP naming client org.jnp.interfaces.NamingContextFactory: no JBoss server
 * can be had on this machine. It is the initial context factory named in a JNDI environment; each
 * provider URL (jnp://host:port) gets its own in-memory naming tree, held in this JVM, in which the
 * server's transaction manager is bound under java:/TransactionManager and its user transaction under
 * UserTransaction, as JBoss does. Both hand on to Atomikos, a real JTA transaction manager; the one
 * under java:/TransactionManager is only a TransactionManager, as JBoss's is. Contexts are Spring's
 * SimpleNamingContext over that tree.
 */
package org.jnp.interfaces;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.TransactionManager;

import org.springframework.mock.jndi.SimpleNamingContext;

import com.atomikos.icatch.jta.UserTransactionImp;
import com.atomikos.icatch.jta.UserTransactionManager;

public class NamingContextFactory implements InitialContextFactory {

    private static final Map<Object, Hashtable<String, Object>> SERVERS = new HashMap<Object, Hashtable<String, Object>>();

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Context getInitialContext(Hashtable environment) {
        Object url = environment.get(Context.PROVIDER_URL);
        Hashtable<String, Object> tree;
        synchronized (SERVERS) {
            tree = SERVERS.get(url);
            if (tree == null) {
                tree = new Hashtable<String, Object>();
                final UserTransactionManager tm = new UserTransactionManager();
                tree.put("java:/TransactionManager", Proxy.newProxyInstance(TransactionManager.class.getClassLoader(),
                        new Class<?>[] { TransactionManager.class }, new InvocationHandler() {
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                try {
                                    return method.invoke(tm, args);
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                            }
                        }));
                tree.put("UserTransaction", new UserTransactionImp());
                SERVERS.put(url, tree);
            }
        }
        return new SimpleNamingContext("", tree, environment);
    }
}
