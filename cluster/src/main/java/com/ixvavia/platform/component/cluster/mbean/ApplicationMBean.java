/*
 * Management interface of the Application bean, named ApplicationManagementMBean;
 * ApplicationHelper queries by that name and builds proxies of this interface for remote calls.
 */
package com.ixvavia.platform.component.cluster.mbean;

import com.ixvavia.platform.component.cluster.annotation.MBean;
import com.ixvavia.platform.component.cluster.domain.DomainModel;

import java.util.Date;

/** 
 * <p>Description: [应用MBean接口]</p>
 */

@MBean(name = "ApplicationManagementMBean")
public interface ApplicationMBean {

	public void setSynchronized(String serverName, boolean isSynchronized);

	public int getHttpPort();

	public String getApplicationConfig();

	public String[] listLogFiles();

	public DomainModel getDomain();

	public void updateDomain(DomainModel domain);

	public void destoryDomain();

	public Date getStartupTime();

	public void setServerActive(String serverName, boolean isActive, Date time);

}
