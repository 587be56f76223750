/*
 * Holds one named group of servers keyed by server name, with name, type and version inherited
 * from TargetEnv. A server joins only when its group name equals this group's name and its type
 * fits the group's. If the group's type and version are unset, it takes them from the first server
 * added. Because serverMap is left out of XML, DomainModel calls initBeforeSerialize before
 * writing to copy the map into the shadow list, and initAfterDeserialize after reading to copy it
 * back.
 */
package com.ixvavia.platform.component.cluster.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupModel extends TargetEnv implements Comparable<GroupModel>, Cloneable{
	private static final long serialVersionUID = 343455399626146903L;
	
	private Map<String, ServerModel> serverMap;
	
	private List<ServerModel> servers;// 影子属性
	private boolean isInitAfterDeserializeFlag;
	
	{
		serverMap = new HashMap<String, ServerModel>();
		servers = new ArrayList<ServerModel>(3);
		isInitAfterDeserializeFlag = false;
	}
	
	public GroupModel(){
		
	}
	
	public GroupModel(String name){
		super(name, true);
	}
	
	public List<ServerModel> getServers(){
		List<ServerModel> servers = new ArrayList<ServerModel>();
		servers.addAll(serverMap.values());
		return servers;
	}
	
	public void clear(){
		if(serverMap != null){
			serverMap.clear();
		}
	}

	/**
	 * A name already present is ignored, not replaced.
	 */
	public void addServer(ServerModel server){
		if(acceptServer(server)){
			if(serverMap.get(server.getName()) != null){
				return;
			}
			
			if(getType() == null){
				setType(server.getType());
			}
			
			if(getVersion() == null){
				setVersion(server.getVersion());
			}
			
			serverMap.put(server.getName(), server);
		}
	}
	
	/**
	 * Type check, for a group of type A: a server of type A passes, and type B or null fails. A
	 * group with no type yet accepts any server type.
	 */
	private boolean acceptServer(ServerModel server){
		//如果服务器对象不存在或是所属组属性为空或是所属组与当前组名不相同，则返回否
		if(server == null || server.getGroupName() == null || !server.getGroupName().equals(this.getName())){
			return false;//如果组名相同，但类型不相同，则返回否
		}else if(getType() == null) {
				return true;
		}else if(server.getType() == null && getType() != null) {
					return false;
		}else if(server.getType() != null && !server.getType().equals(this.getType())){
					return false;
		}else {
					return true;
		}	
	}

	public void removeServer(ServerModel server){
		if(acceptServer(server)){
			serverMap.remove(server.getName());
		}
	}
	
	public ServerModel getServer(String serverName){
		return serverMap.get(serverName);
	}
	
	/**
	 * Unlike the ServerModel overload, this removes by name with no group or type check.
	 */
	public void removeServer(String serverName){
		serverMap.remove(serverName);
	}

	public int serverNum(){
		return serverMap.size();
	}
	
	public int getServerNum(){
		return serverNum();
	}
	
	public boolean hasServers(){
		if(serverMap.size() > 0){
			return true;
		}else{
			return false;
		}
	}
	
	public int compareTo(GroupModel o){
		return getName().compareToIgnoreCase(o.getName());
	}
	
	/**
	 * Servers are cloned into a new map, the shadow list starts empty, and the flag is copied
	 * unchanged.
	 */
	public GroupModel clone(){
		GroupModel clonedOne = null;
		try {
			clonedOne = (GroupModel)super.clone();
		}catch(CloneNotSupportedException e){
			//ignore
		}
		
		clonedOne.serverMap = new HashMap<String, ServerModel>();
		clonedOne.servers = new ArrayList<ServerModel>(3);
		for(ServerModel server : serverMap.values()){
			clonedOne.serverMap.put(server.getName(), server.clone());
		}
		
		return clonedOne;
	}

	/**
	 * Gives text such as g1(s1,s2), with servers in HashMap order, or just the name when the group
	 * is empty.
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer(getName());
		
		if(serverMap.size() > 0){
			buf.append("(");
			
			boolean isFirst = true;
			for(ServerModel srv : serverMap.values()){
				if(isFirst)
					isFirst = false;
				else
					buf.append(",");
				
				buf.append(srv.getName());
			}
			
			buf.append(")");
		}
		
		return buf.toString();
	}
	
	public boolean isGroup(){
		return true;
	}
	
	//////////////////xstream work method//////////////////
	protected void initAfterDeserialize(){
		// The flag makes this run once per instance. serverMap is left out of XML and servers may
		// be absent, so either can arrive null and is recreated.
		if(isInitAfterDeserializeFlag){
			return;
		}
		
		if(serverMap == null){
			serverMap = new HashMap<String, ServerModel>();
		}
		
		if(servers == null){
			servers = new ArrayList<ServerModel>(3);
		}
		
		for(ServerModel server : servers){
			serverMap.put(server.getName(), server);
		}
		
		servers.clear();
		isInitAfterDeserializeFlag = true;
	}
	
	protected void initBeforeSerialize(){
		servers.clear();
		servers.addAll(serverMap.values());
	}
}
