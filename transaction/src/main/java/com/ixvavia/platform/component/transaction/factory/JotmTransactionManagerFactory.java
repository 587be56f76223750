/*
 * Runs an embedded JOTM transaction manager held in a static field, so all instances share the one
 * created by the latest init(). getVendorTransactionManager() and shutdown() read that field and
 * throw NullPointerException if init() has not run. The default timeout is 60 unless set, and it
 * is kept only in this instance's field.
 */
package com.ixvavia.platform.component.transaction.factory;

import com.ixvavia.platform.component.transaction.TransactionManagerFactory;

import java.util.Properties;

import javax.naming.NamingException;
import javax.transaction.TransactionManager;

import org.objectweb.jotm.Jotm;
import org.objectweb.jotm.TimerManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JotmTransactionManagerFactory extends TransactionManagerFactory
{
    /**
     * log
     */
    protected final static Logger log = LoggerFactory.getLogger(JotmTransactionManagerFactory.class);
    
    private static Jotm jotm;
    
    private int defaultTransactionTimeout = 60;

    @Override
    public String getVendor()
    {
        return "JOTM";
    }

    @Override
    public Properties getProperties()
    {
        return null;
    }

    @Override
    protected TransactionManager getVendorTransactionManager()
    {
        return jotm.getTransactionManager();
    }


    public void init()
    {
        try
        {
            jotm = new Jotm(true, false);
            
            // Removes the JVM-wide URL package prefixes property after JOTM is created. This
            // affects every InitialContext built afterwards.
            System.clearProperty(javax.naming.Context.URL_PKG_PREFIXES);
        }
        catch (NamingException e)
        {
            // The checked NamingException is rethrown unchecked, with the original exception kept
            // as the cause.
            throw new RuntimeException("Could not initialize JOTM!",e);
        }
        
        log.info("JTA TransactionManager initalized.");
    }


    public void shutdown()
    {
        log.debug("postUnregister");
        jotm.stop();
        // Also stops JOTM's timer manager through its static stop method, separately from the Jotm
        // instance.
        TimerManager.stop();
        
    }
    
    public int getDefaultTransactionTimeout(){
        return this.defaultTransactionTimeout;
    }
    
    @Override
    protected void setDefaultTransactionTimeout(int defaultTransactionTimeout){
        this.defaultTransactionTimeout=defaultTransactionTimeout;
    }

}
