package com.ixvavia.platform.component.scheduler.config;

import java.io.Serializable;
import java.util.Properties;

/**
 * scheduler config info
 *
 */
public class SchedulerConfig implements Serializable
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * scheduler name
     */
    private String name;

    /**
     * boolean whether enable startup the scheduler
     */
    private Boolean startup;

    /**
     * the scheduler datasource name
     */
    private String jobDataSourceName;

    /**
     * the extProperty
     */
    private Properties extProperty = new Properties();
    
    public SchedulerConfig()
    {
    }
    
    public SchedulerConfig(String name)
    {
        this.name = name;
    }
    
    /**
     * @param isStartFlag
     * @param jobStoreDataSourceName
     */
    public SchedulerConfig(Boolean isStartFlag, String jobStoreDataSourceName)
    {
        this.startup = isStartFlag;
        this.jobDataSourceName = jobStoreDataSourceName;
    }
    
    /**
     * get the isStartFlag
     * 
     * @return the isStartFlag
     */
    public Boolean getStartup()
    {
        // Null when never set, for example after the no-arg or name-only constructor. Unboxing it
        // to boolean would then throw.
        return startup;
    }

    /**
     * set the isStartFlag
     * 
     * @param schedulerStartFlag
     */
    public void setStartup(Boolean schedulerStartFlag)
    {
        this.startup = schedulerStartFlag;
    }

    /**
     * get the schedulerDataSourceName
     * 
     * @return the schedulerDataSourceName
     */
    public String getJobDataSourceName()
    {
        return jobDataSourceName;
    }

    /**
     * set the schedulerDataSourceName
     * 
     * @param jobStoreDataSourceName
     */
    public void setJobDataSourceName(String jobStoreDataSourceName)
    {
        this.jobDataSourceName = jobStoreDataSourceName;
    }
    
    /**
     * get the extProperty
     * 
     * @return the extProperty
     */
    public Properties getExtProperty()
    {
        // Returns the live map. Changes made by the caller show up in this config.
        return extProperty;
    }
    
    /**
     * set the extProperty
     * 
     * @param extProperty
     */
    public void setExtProperty(Properties extProperty)
    {
        // Merges into the existing map rather than replacing it, so keys set earlier stay unless
        // overwritten. Null leaves the map as it is.
        if (extProperty != null)
        {
            this.extProperty.putAll(extProperty);
        }
    }
    
    /**
     * add the extProperty
     * 
     * @param name
     * @param value
     */
    public void addExProperty(String name, String value)
    {
        if (extProperty != null)
        {
            // Properties is a Hashtable, so a null name or value throws NullPointerException here.
            extProperty.put(name, value);
        }
    }

    /**
     * 
     * get the schedulerName
     *
     */
    public String getName() {
        return name;
    }
    
    /**
     * 
     * set the schedulerName
     *
     */
    public void setName(String name) {
        this.name = name;
    }
}
