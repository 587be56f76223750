/*
 * Builds, at class load, a singleton map of scheduler configurations from platform properties, and
 * reads a cluster flag from the same source. The private constructor reads a comma-separated list
 * of scheduler names. For each name it looks up a datasource property and a startup property keyed
 * by that name, and stores one SchedulerConfig under it. Callers reach the map and the flag
 * through getInstance.
 */
package com.ixvavia.platform.component.scheduler.config;

import com.ixvavia.platform.component.common.config.PropertyResourceConfigurer;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.scheduler.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * SchedulerConfigurator
 *
 */
public class SchedulerConfigurator
{
    
    /**
     * scheduler configs by scheduler name
     */
    private Map<String, SchedulerConfig> schedulerMap = new HashMap<String, SchedulerConfig>();
    
    /**
     * parameter of scheduler in cluster pattern
     */
    private boolean cluster = Boolean.parseBoolean(PropertyResourceConfigurer.getInstance().getProperty(Configuration.SCHEDULER_CLUSTER_ENABLED));
    
    /**
     * singleton instance
     */
    private static SchedulerConfigurator INSTANCE = new SchedulerConfigurator();
    
    /**
     * @return the singleton instance
     */
    public static SchedulerConfigurator getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * get the schedulerMap
     * 
     * @return the schedulerMap
     */
    public Map<String, SchedulerConfig> getSchedulerMap()
    {
        return schedulerMap;
    }
    
    /**
     * set the schedulerMap
     * 
     * @param schedulerMap
     */
    public void setSchedulerMap(Map<String, SchedulerConfig> schedulerMap)
    {
        // Replaces the whole map reference, so configurations built from properties are discarded
        // rather than merged.
        this.schedulerMap = schedulerMap;
    }
    
    /**
     * Constructor
     * 
     */
    private SchedulerConfigurator()
    {
        String schedulerNames = PropertyResourceConfigurer.getInstance().getProperty(Configuration.SCHEDULER_NAMES);
        if (StringUtils.isNotNullAndBlank(schedulerNames))
        {
            // Names are not trimmed, so "a, b" yields the keys "a" and " b", and the per-name
            // property keys then contain that space.
            String[] names = schedulerNames.split(",");
            for (String name : names)
            {
                SchedulerConfig schedulerConfig = new SchedulerConfig(name);
                // Each per-name key is the names key, a dot, the scheduler name, a dot and the
                // property suffix.
                String datasource = PropertyResourceConfigurer.getInstance().getProperty(Configuration.SCHEDULER_NAMES+"."+name+"."+Configuration.SCHEDULER_PROPERTY_DATASOURCE);
                String isStartup = PropertyResourceConfigurer.getInstance().getProperty(Configuration.SCHEDULER_NAMES+"."+name+"."+Configuration.SCHEDULER_PROPERTY_STARTUP);
                schedulerConfig.setJobDataSourceName(datasource);
                // parseBoolean gives false for a missing value or for anything other than "true"
                // (case ignored), so a scheduler is marked for startup only when that value is
                // set.
                schedulerConfig.setStartup(Boolean.parseBoolean(isStartup));
                // A name repeated in the list replaces the earlier entry, so duplicates leave one
                // config.
                schedulerMap.put(name, schedulerConfig);
            }
            
        }
    }

    /**
     * get parameter of scheduler in cluster pattern
     * 
     * @return the cluster
     */
    public boolean isCluster()
    {
        return cluster;
    }
}
