/*
 * Wraps the JBoss server's JTA transaction manager in a Spring JtaTransactionManager that finds it
 * over JNDI. The constructors set the lookup names and run afterPropertiesSet(), so the lookup
 * happens at construction. init() and shutdown() do nothing, leaving the manager's lifecycle to
 * the server.
 */
package com.ixvavia.platform.component.transaction.factory;

import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.transaction.TransactionManagerFactory;

import java.util.Properties;

import javax.transaction.TransactionManager;

import org.springframework.jndi.JndiTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.JtaTransactionManager;

public class JbossJtaTransactionManagerFactory extends TransactionManagerFactory
{
    
    protected PlatformTransactionManager tm = new JtaTransactionManager();
    
    private static final String TM_JNDI = "java:/TransactionManager";

    private static final String UT_JNDI = "UserTransaction";
    
    public JbossJtaTransactionManagerFactory()
    {
        // Reads the server IP and JNDI port from EnvironmentHolder. A missing or non-numeric port
        // makes Integer.parseInt throw NumberFormatException. JndiTemplateFactory caches one
        // template per IP and port.
        this(
              JndiTemplateFactory.getJBossTemplate( 
                      EnvironmentHolder.getProperty("com.ixvavia.platform.server.localip"),
                      Integer.parseInt(EnvironmentHolder.getProperty("com.ixvavia.platform.server.jndiport")))
              );
    }

    public JbossJtaTransactionManagerFactory(JndiTemplate template)
    {
        if(template!=null)
            ((JtaTransactionManager)tm).setJndiTemplate(template); //如果不指定默认使用本地服务器
        JtaTransactionManager jtm =(JtaTransactionManager)tm;
        jtm.setTransactionManagerName(TM_JNDI);
        jtm.setUserTransactionName(UT_JNDI);
        jtm.setAutodetectUserTransaction(false);
        // Must come after the setters above, because it performs the JNDI lookups using the names
        // and the template already set.
        jtm.afterPropertiesSet();
    }

    @Override
    public String getVendor()
    {
        return "Jboss";
    }

    @Override
    public Properties getProperties()
    {
        return ((JtaTransactionManager)tm).getJndiEnvironment();
    }
    
    @Override
    protected void setDefaultTransactionTimeout(int defaultTransactionTimeout)
    {
        ((JtaTransactionManager)tm).setDefaultTimeout(defaultTransactionTimeout);
    }


    @Override
    protected TransactionManager getVendorTransactionManager()
    {
       // Returns the manager that was looked up during construction.
       return ((JtaTransactionManager)tm).getTransactionManager();
    }

    @Override
    public void init()
    {
        ;
    }

    @Override
    public void shutdown()
    {
        ;
    }

}
