/*
 * Exposes WebLogic's JTA transaction manager through Spring's WebLogicJtaTransactionManager, which
 * is set up as soon as the factory is constructed. The lifecycle and timeout methods do nothing,
 * and getProperties() returns null.
 */
package com.ixvavia.platform.component.transaction.factory;

import com.ixvavia.platform.component.transaction.TransactionManagerFactory;

import java.util.Properties;

import javax.transaction.TransactionManager;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.WebLogicJtaTransactionManager;

public class WebLogicJtaTransactionManagerFactory extends TransactionManagerFactory
{
    /**
     * This field initializer must stay above the initializer block below, which casts tm. Java
     * runs them in source order, so moving the field down would cause a NullPointerException.
     */
    protected PlatformTransactionManager tm = new WebLogicJtaTransactionManager();
    {
        // Looks up WebLogic's UserTransaction and TransactionManager, without which
        // getTransactionManager() returns null.
        ((WebLogicJtaTransactionManager)tm).afterPropertiesSet();
    }

    @Override
    public String getVendor()
    {
        return "Weblogic";
    }

    @Override
    public Properties getProperties()
    {
        return null;
    }

    @Override
    protected void setDefaultTransactionTimeout(int defaultTransactionTimeout)
    {
        ;
    }

    @Override
    protected TransactionManager getVendorTransactionManager()
    {
        return ((WebLogicJtaTransactionManager)tm).getTransactionManager();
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
