/*
 * Gives one shared entry point to the cluster domain. Every query and change is passed on to
 * static methods of InternalDomainManager, which init prepares when getInstance first builds the
 * single instance.
 */
package com.ixvavia.platform.component.cluster.domain;

public class DomainManager {
	
	private static DomainManager INSTANCE;

	private DomainManager(){
		InternalDomainManager.init();
	}

	public static DomainManager getInstance() {
	    if (INSTANCE == null) { 
	    	INSTANCE = new DomainManager();
	    }
	    
	    return INSTANCE;
	}
	
	public boolean isAdminServerActive(){
		DomainModel domain = getDomain();
		
		if (domain == null)
			return false;
		
		return InternalDomainManager.isServerActive(domain.getAdminServerIP(), domain.getAdminServerPort());
	}
	
	public ServerModel getCurrentServer(){
		return InternalDomainManager.getCurrentServer();
	}
	
	public DomainModel getDomain(){
		return InternalDomainManager.getDomain();
	}
	
	public void updateDomain(DomainModel domain){
		
		DomainModel current = getDomain();
		if(domain != null){
			// With no current domain any incoming model is accepted. Otherwise isMoreNew needs a
			// strictly larger timestamp, so a model with an equal timestamp is dropped and nothing
			// is persisted.
			if(current == null || domain.isMoreNew(current)){
				InternalDomainManager.updateDomain(domain);
				InternalDomainManager.domainPersist();
			}
		}
	}
	
	public void destroyDomain(){
		InternalDomainManager.destroyDomain();
		InternalDomainManager.domainPersist();
	}
	
	public void refreshDomain(){
		InternalDomainManager.refreshDomain();
	}
}
