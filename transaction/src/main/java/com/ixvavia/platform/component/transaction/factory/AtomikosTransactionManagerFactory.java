/*
 * Supplies a JTA TransactionManager backed by an Atomikos standalone transaction service that
 * every instance of this class shares. The service is built from fixed default properties when the
 * class loads. init() starts it once and caches its TransactionManager and UserTransaction in
 * static fields, and getVendorTransactionManager() hands out that cached manager. shutdown() stops
 * the service and clears the manager. Timeouts are not kept here: the setter ignores its argument
 * and the getter returns 0.
 */
package com.ixvavia.platform.component.transaction.factory;

import com.atomikos.icatch.config.UserTransactionService;
import com.atomikos.icatch.standalone.UserTransactionServiceFactory;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.transaction.TransactionManagerFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * 
 * <b>功能说明：</b>atomikos事务管理器工厂类<br>
 */
public class AtomikosTransactionManagerFactory extends TransactionManagerFactory
{
    /**
     * atomikos用户事务服务类
     */
    final static UserTransactionService uts = new UserTransactionServiceFactory().getUserTransactionService(getDefaultProperties());
    
    
    /**
     * 内部atomikos事务管理器
     */
    static TransactionManager tm ;
    
    
    /**
     * 内部atomikos事务实例
     */
    static UserTransaction utx;
    
    
    @Override
    protected void setDefaultTransactionTimeout(int defaultTransactionTimeout)
    {
        
    }
    
    public int getDefaultTransactionTimeout()
    {
       return 0;
    }
    
    public void init()
    {
        /*
         * 初始化tm,单例,只初始化一次
         */
        synchronized(AtomikosTransactionManagerFactory.class)
        {    
            // The null check sits inside the class lock, so two threads calling init() at once
            // start the service only once. A second init() before shutdown() does nothing.
            if(tm == null)
            {
                // The service is initialized here, before its TransactionManager and
                // UserTransaction are fetched from it.
                uts.init(uts.createTSInitInfo());
                tm = uts.getTransactionManager();
                utx = uts.getUserTransaction();
            }
        }    
    }

    public void shutdown()
    {
        uts.shutdown(false);
        // Cleared so that a later init() starts the service again.
        tm = null;
    }

    @Override
    public String getVendor()
    {
        return "Atomikos";
    }

    @Override
    public Properties getProperties()
    {
       // Builds a new init-info object on each call and returns its properties, which come from
       // the defaults given to uts.
       return  uts.createTSInitInfo().getProperties();
    }

    @Override
    public javax.transaction.TransactionManager getVendorTransactionManager()
    {
        // Null until init() has run, and null again after shutdown().
        return tm;
    }
    
    /**
     * Runs from the static initializer of uts, so the app name is read only once, when the class
     * first loads, and must already be set in EnvironmentHolder by then. With appname order, the
     * console file is order.out and the log base name is order_log. Without an appname, the
     * current time in milliseconds followed by _tm is used instead.
     */
    private static Properties getDefaultProperties()
    {
	    final Properties ret = new Properties();
	    String appName = EnvironmentHolder.getProperty("com.ixvavia.platform.appname");
	    appName = appName==null?System.currentTimeMillis()+"_tm":appName;
	    ret.setProperty("com.atomikos.icatch.console_file_name", appName+".out");//控制台log文件
	    ret.setProperty("com.atomikos.icatch.output_dir", "." + File.separator);
	    ret.setProperty("com.atomikos.icatch.log_base_dir", "."
	            + File.separator);
	    ret.setProperty("com.atomikos.icatch.log_base_name", appName+"_log");//事务日志文件
	    ret.setProperty("com.atomikos.icatch.max_actives", "50");  //最大激活事务数
	    // 300000 ms is five minutes, and the default JTA timeout of 10000 ms below is ten seconds.
	    ret.setProperty("com.atomikos.icatch.max_timeout", "300000"); //事务最大超时时间（ms）
	    ret.setProperty("com.atomikos.icatch.default_jta_timeout", "10000");//默认事务超时时间（ms）
	    ret.setProperty("com.atomikos.icatch.checkpoint_interval", "500");//检查点间隔
	    ret.setProperty("com.atomikos.icatch.serial_jta_transactions",
	            "true");
	    ret.setProperty("com.atomikos.icatch.tm_unique_name", getDefaultName());
	    ret.setProperty("com.atomikos.icatch.client_demarcation","false");
	    ret.setProperty("java.naming.factory.initial",
	            "com.sun.jndi.rmi.registry.RegistryContextFactory");
	    ret.setProperty("com.atomikos.icatch.console_log_level", "WARN");
	    ret.setProperty("java.naming.provider.url", "rmi://localhost:1099");
	    ret.setProperty("com.atomikos.icatch.automatic_resource_registration","true");
	    ret.setProperty("com.atomikos.icatch.enable_logging","true");
	    ret.setProperty("com.atomikos.icatch.console_file_limit","-1");
	    ret.setProperty("com.atomikos.icatch.console_file_count","1");
	    ret.setProperty("com.atomikos.icatch.threaded_2pc","true");
	    ret.setProperty("com.atomikos.icatch.force_shutdown_on_vm_exit","false");
	    ret.setProperty("com.atomikos.icatch.enable_logging","true");
	    
	    return ret;
    
	   
    }

    private static String getDefaultName()
    {
        String ret = "tm";
        try
        {
            ret = InetAddress.getLocalHost().getHostAddress() + ".tm";
        }
        catch(UnknownHostException e)
        {
            // ignore
        }
        return ret;
    }
}
