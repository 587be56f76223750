/*
 * Holds one cluster member's address, ports, group, JMX credentials and runtime flags on top of
 * TargetEnv, which supplies the name used by getName and setName. InternalDomainManager matches
 * entries against this server by IP and admin port. It also reads and sets the active flag, status
 * and startup time during peer probes. Instances sort by app name, IP and admin port.
 */
package com.ixvavia.platform.component.cluster.domain;

import java.util.Date;

/**
 * One cluster member as stored in the domain file; status and activity are refreshed at runtime.
 */
public class ServerModel extends TargetEnv implements Comparable<ServerModel>, Cloneable
{
	/**
	 * Starts as the empty string rather than null, so a member reads as having no status until a
	 * probe sets one.
	 */
	private String status = "";

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ServerModel()
  {
  }

  /**
   * Hands the name to TargetEnv, since ServerModel declares no name field of its own.
   */
  public ServerModel(String name)
  {
    super(name, false);
  }

	private String ip;

	private int jndiPort;

	/**
	 * Transient, so it is not serialized; init sets it for this process only.
	 */
	private transient boolean isAdminServer = false;
	
	/**
	 * Stays -1 until an admin port is assigned.
	 */
	private int adminPort = -1;

  private int httpPort;

  private String groupName;

  private Date startupTime;

	private Date stopTime;

  /**
   * Defaults to true, so a newly constructed model counts as active until a probe or
   * setServerActiveWithTime sets it false.
   */
  private boolean active = true;

	private String jmxUsername = null;

	/**
	 * In InternalDomainManager the in-memory copy holds plaintext, while the copy written to the
	 * file holds the prefixed, encrypted form.
	 */
	private String jmxPassword = null;

  private String appName = null;

	/**
	 * Defaults to true; the domain manager copies this flag into its own model and updates it
	 * through setServerSynchronizedAndPersist.
	 */
	private boolean isSynchronized = true;

  public String getIp()
  {
    return this.ip;
  }

  public void setIp(String ip)
  {
    this.ip = ip;
  }

  public int getJndiPort()
  {
    return this.jndiPort;
  }

  public void setJndiPort(int jndiPort)
  {
    this.jndiPort = jndiPort;
  }

  public boolean isAdminServer()
  {
    return this.isAdminServer;
  }

  public void setAdminServer(boolean isAdminServer)
  {
    this.isAdminServer = isAdminServer;
  }

  public int getAdminPort()
  {
    return this.adminPort;
  }

  public void setAdminPort(int adminPort)
  {
    this.adminPort = adminPort;
  }

  public int getHttpPort()
  {
    return this.httpPort;
  }

  public void setHttpPort(int httpPort)
  {
    this.httpPort = httpPort;
  }

	public String getGroupName() {
		return this.groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public boolean isActive()
  {
    return this.active;
  }

  public Date getStartupTime()
  {
    return this.startupTime;
  }

  public void setStartupTime(Date startupTime)
  {
    this.startupTime = startupTime;
  }

  /**
   * Orders by app name, then IP, then admin port; a null appName or ip sorts before any other
   * value. Ports are small, so subtraction cannot overflow: 7001 against 8001 gives -1000.
   */
  public int compareTo(ServerModel o)
  {
  	int result = 0;
  	if(this.appName == null || o.appName == null){
  		// Either name may be null here: null against "app" gives 0 - 1 = -1, and two nulls give 0,
  		// so IP decides.
  		result = (this.appName == null ? 0 : 1) - (o.appName == null ? 0 : 1);
  	} else {
  		result  = this.appName.compareTo(o.appName);
  	}
    if ((result == 0) && 
      (this.ip == null || o.ip == null)) {
      result = (this.ip == null ? 0 : 1) - (o.ip == null ? 0 : 1);
    } else if (result == 0) {
      result = this.ip.compareTo(o.ip);
    }
    if (result == 0){
      result = this.adminPort - o.adminPort;
    }
    return result;
  }

  /**
   * Returns null if super.clone throws CloneNotSupportedException.
   */
  public ServerModel clone()
  {
    ServerModel clonedOne = null;
    try {
      clonedOne = (ServerModel)super.clone();
    } catch (CloneNotSupportedException e) {
    }
    return clonedOne;
  }

	public Date getStopTime() {
		return stopTime;
	}

	public void setStopTime(Date stopTime) {
		this.stopTime = stopTime;
	}

  public String toString(){
    StringBuilder buf = new StringBuilder();
    if(getGroupName() != null){
      buf.append(getGroupName()).append(':');
    }
    buf.append(getAppName());
    buf.append('(').append(getIp()).append(':').append(getAdminPort()).append(')');
    return buf.toString();
  }

	@Override
	public boolean isGroup() {
		return false;
	}

	public String getJmxPassword() {
		return jmxPassword;
	}

	public void setJmxPassword(String jmxPassword) {
		this.jmxPassword = jmxPassword;
	}

	public String getJmxUsername() {
		return jmxUsername;
	}

	public void setJmxUsername(String jmxUsername) {
		this.jmxUsername = jmxUsername;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean isSynchronized() {
		return isSynchronized;
	}

	public void setSynchronized(boolean isSynchronized) {
		this.isSynchronized = isSynchronized;
	}

	private static final long serialVersionUID = -7320392189064667395L;
}
