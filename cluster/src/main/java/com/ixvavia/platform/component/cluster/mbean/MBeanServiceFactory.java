/*
 * Caches one MBeanClusterService per cluster name in a plain HashMap. getClusterService creates
 * and stores a service on the first request for a name, while getExistedClusterService only looks
 * one up and may return null. destroyAll stops every cached service and empties the map, so a
 * later request builds a fresh, unstarted service. getServiceKey returns the config's cluster
 * name, the same key the map uses.
 */
package com.ixvavia.platform.component.cluster.mbean;

import com.ixvavia.platform.component.cluster.ClusterHelper;
import com.ixvavia.platform.component.cluster.ClusterProperty;
import com.ixvavia.platform.component.cluster.ClusterService;
import com.ixvavia.platform.component.cluster.ClusterServiceFactory;

import java.util.HashMap;
import java.util.Map;

public class MBeanServiceFactory implements ClusterServiceFactory {

    public static final int MBEAN_SERVICE_TYPE = 2;
    
    private Map<String, MBeanClusterService>  clusterServices ;

    public MBeanServiceFactory() {
        clusterServices =new HashMap<String, MBeanClusterService>();
    }

    @Override
    public int getType() {
        return MBEAN_SERVICE_TYPE;
    }
    
    @Override
    public void destroyAll(){
        for(MBeanClusterService service : clusterServices.values()){
        	service.stop();
        }
        clusterServices.clear();
    }

    @Override
    public String getServiceKey(ClusterProperty clusterConfig){
        return ClusterHelper.getClusterName(clusterConfig);  
    }
    
    @Override
    public ClusterService getClusterService(String clusterName){
        // A null name is accepted by HashMap and gets its own cached service.
        MBeanClusterService instance = clusterServices.get(clusterName);
        if (instance == null) {
            instance = new MBeanClusterService(clusterName);
            clusterServices.put(clusterName,instance);
        }
        return instance;
    }
    
    @Override
    public ClusterService getExistedClusterService(String clusterName){
        return clusterServices.get(clusterName);
    }
}
