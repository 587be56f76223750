/*
 * Hands out Spring JndiTemplate objects set up for WebLogic, WebSphere or JBoss servers, or for
 * caller-supplied properties. It caches them in one static map, so repeated calls with the same
 * arguments return the same template. Every public method is static and synchronized on the class,
 * which guards both the map and the lazily created default template. A vendor key is the vendor
 * prefix joined directly to the IP and port, so JBoss at localhost:1099 is stored under
 * JBOSSlocalhost1099.
 */
package com.ixvavia.platform.component.transaction.factory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

import org.springframework.jndi.JndiTemplate;

public class JndiTemplateFactory
{
    //////////////////////////////////////////////////////////////////////
    //												 					//
    //				secondary jndi template properties				    //
    //												 					//
    //////////////////////////////////////////////////////////////////////
    
    private static final String WL_INITIAL_CONTEXT_FACTORY = "weblogic.jndi.WLInitialContextFactory";
    
    private static final String WS_INITIAL_CONTEXT_FACTORY = "com.ibm.websphere.naming.WsnInitialContextFactory";
    
    private static final String JB_INITIAL_CONTEXT_FACTORY = "org.jnp.interfaces.NamingContextFactory";

    private static final String WEBLOGIC_KEY = "WEBLOGIC";
    private static final String WEBSPHERE_KEY = "WEBSPHERE";
    private static final String JBOSS_KEY = "JBOSS";
    
    private static final String NOTSPEC_KEY = "OTHERS"; //其他类型的模板参数,即不是上述所说的几种标准的参数
    
    private static JndiTemplate defaultJndiTemplate = null;
    
    /**
     * Shared by all vendors; the key prefix keeps the entries of different vendors apart.
     */
    private final static Map<String,JndiTemplate> templates = new HashMap<String,JndiTemplate>();
    
    public static synchronized JndiTemplate getWeblogicTemplate(String ip,int port)
    {

        final String key = WEBLOGIC_KEY+ip+port;
        if (!templates.containsKey(key))
        {
            final Properties props = new Properties();
            // props is new and empty here, so getProperty always falls back to the WebLogic
            // context factory class.
            props.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(Context.INITIAL_CONTEXT_FACTORY, WL_INITIAL_CONTEXT_FACTORY));
            props.put(Context.PROVIDER_URL, "t3://"+ip+":"+port);
            templates.put(key, new JndiTemplate(props));
        }
        return templates.get(key);
    }
    public static synchronized JndiTemplate getWeblogicTemplate()
    {
       return getWeblogicTemplate("localhost",7001);
    }
    
    public static synchronized JndiTemplate getWebSphereTemplate(String ip,int port)
    {
        final String key = WEBSPHERE_KEY+ip+port;
        if (!templates.containsKey(key))
        {
           final Properties props = new Properties();
           props.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(Context.INITIAL_CONTEXT_FACTORY, WS_INITIAL_CONTEXT_FACTORY));
           props.put(Context.PROVIDER_URL, "iiop://"+ip+":"+port);
           templates.put(key, new JndiTemplate(props));
        }
        return templates.get(key);
    }
    
    public static synchronized JndiTemplate getWebSphereTemplate()
    {
       return getWebSphereTemplate("localhost",2809);
    }
    
    public static synchronized JndiTemplate getJBossTemplate(String ip,int port)
    {
        final String key = JBOSS_KEY+ip+port;
        if (!templates.containsKey(key))
        {
            final Properties props = new Properties();
            props.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(Context.INITIAL_CONTEXT_FACTORY, JB_INITIAL_CONTEXT_FACTORY));
            props.put(Context.PROVIDER_URL, "jnp://"+ip+":"+port);
            templates.put(key, new JndiTemplate(props));
        }
        return templates.get(key);
    }
    
    public static synchronized JndiTemplate getJBossTemplate()
    {
       return getJBossTemplate("localhost",1099);
    }
    
    public static synchronized JndiTemplate getCommonTemplate(Properties props)
    {
    	if(props==null) 
        {
    	    return getDefaultJndiTemplate();
    	}
    	// Only the provider URL forms the key. Later calls with the same URL but other settings
    	// get the template that was cached first, and all props without a URL share the key
    	// OTHERSnull.
    	String url = (String)props.get(Context.PROVIDER_URL);
    	final String key = NOTSPEC_KEY + url; //new supported type of jndiTemplate
    	if(!templates.containsKey(key))
    	{
    		templates.put(key, new JndiTemplate(props));
    	}
    	return templates.get(key);	
    }
    
    public static synchronized JndiTemplate getDefaultJndiTemplate()
    {
    	if(defaultJndiTemplate==null)
    	{
    	   // Created with no environment, so it uses the JVM's default InitialContext settings.
    	   defaultJndiTemplate = new JndiTemplate();
    	}
    	return defaultJndiTemplate;
    }
}
