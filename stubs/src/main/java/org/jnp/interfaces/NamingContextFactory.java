/*
 * Stand-in for JBoss's JNP naming client org.jnp.interfaces.NamingContextFactory: no JBoss server
 * can be had on this machine. It is the initial context factory named in a JNDI environment; each
 * provider URL (jnp://host:port) gets its own in-memory naming tree, held in this JVM, in which the
 * server's transaction manager is bound under java:/TransactionManager as JBoss does. That manager
 * is an Atomikos UserTransactionManager (both TransactionManager and UserTransaction), a real JTA
 * transaction manager. Contexts are Spring's SimpleNamingContext over that tree.
 */
package org.jnp.interfaces;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.springframework.mock.jndi.SimpleNamingContext;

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
                tree.put("java:/TransactionManager", new UserTransactionManager());
                SERVERS.put(url, tree);
            }
        }
        return new SimpleNamingContext("", tree, environment);
    }
}
