/*
 * Exposes WebSphere's JTA transaction manager through a Spring JtaTransactionManager built around
 * the manager that WebSphereTransactionManagerFactoryBean finds. The lifecycle and timeout methods
 * do nothing, and getProperties() returns null.
 */
package com.ixvavia.platform.component.transaction.factory;

import com.ixvavia.platform.component.transaction.TransactionManagerFactory;

import java.util.Properties;

import javax.transaction.TransactionManager;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.JtaTransactionManager;
import org.springframework.transaction.jta.WebSphereTransactionManagerFactoryBean;

public class WebSphereJtaTransactionManagerFactory extends TransactionManagerFactory
{
    protected PlatformTransactionManager tm;
    
    public WebSphereJtaTransactionManagerFactory()
    {
        // The lookup runs in the constructor, so each new factory repeats it.
        // getVendorTransactionManager() later returns this same manager.
        TransactionManager manager = (TransactionManager)new WebSphereTransactionManagerFactoryBean().getObject();
        tm = new JtaTransactionManager(manager);
        
    }

    @Override
    public String getVendor()
    {
        return "Websphere";
    }

    @Override
    public Properties getProperties()
    {
        return null;
    }

    @Override
    protected void setDefaultTransactionTimeout(int defaultTransactionTimeout)
    {
        // The timeout argument is discarded; Spring's default timeout handling stays in place.
        ;
    }

    @Override
    protected TransactionManager getVendorTransactionManager()
    {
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
