/*
 * Holds the cluster domain: standalone servers and groups kept in maps keyed by name, plus
 * admin-server settings, a check interval, a network timeout and a change timestamp. A server with
 * a group name goes into the matching GroupModel, which is created on demand; the rest stay
 * standalone, and a name may appear only once across both. The maps are left out of XML, so toXml
 * first copies them into the shadow lists and asks each group to do the same, and fromXml reverses
 * this. isMoreNew compares timestamps so DomainManager can keep the newest copy.
 */
package com.ixvavia.platform.component.cluster.domain;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DomainModel implements Serializable, Cloneable{
	private static final long serialVersionUID = 1L;
	
	private String name;
	private Map<String, ServerModel> standAloneServerMap;
	private Map<String, GroupModel> groupMap;
	
	/**
	 * Milliseconds set by updateTimestamp, or zero if never stamped; isMoreNew orders copies by
	 * this value.
	 */
	private long timestamp;
	
	// 异常检查间隔时间
	private long interval;
	// 网络连接超时时间
	private int timeout;
	
	private String adminServerIP;
	private int adminServerPort;
	private String adminAppName;
	
	//序列化用的影子属性：序列化前由Map复制内容，反序列化后再复制回Map
	private List<ServerModel> servers;
	private List<GroupModel> groups;
	/**
	 * Built once by getXStream and shared by every instance, for both reading and writing.
	 */
	private static XStream stream; 
	
	{
		name = "Domain";
		standAloneServerMap = new HashMap<String, ServerModel>();
		groupMap = new HashMap<String, GroupModel>();
		timestamp = 0;
		interval = 0;
		timeout = 0;
		
		servers = new ArrayList<ServerModel>(1);
		groups = new ArrayList<GroupModel>(1);
	}
	
	public List<GroupModel> getGroups(){
		List<GroupModel> groups =  new ArrayList<GroupModel>();
		groups.addAll(groupMap.values());
		return groups;
	}
	
	/**
	 * Standalone servers come first, then each group's servers; order within each part follows
	 * HashMap iteration.
	 */
	public List<ServerModel> getServers(){
		List<ServerModel> servers =  new ArrayList<ServerModel>();
		servers.addAll(standAloneServerMap.values());
		
		for(GroupModel group : groupMap.values()){
			if(group != null){
				servers.addAll(group.getServers());
			}
		}
			
		return servers;
	}
	
	public List<ServerModel> getStandAloneServers(){
		List<ServerModel> servers =  new ArrayList<ServerModel>();
		servers.addAll(standAloneServerMap.values());	
		
		return servers;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public GroupModel getGroup(String name){
		return groupMap.get(name);
	}
	
	/**
	 * Standalone servers are checked before groups, so a name held by both returns the standalone
	 * one; groups are searched in HashMap order.
	 */
	public ServerModel getServer(String serverName){
		if(standAloneServerMap.get(serverName) != null){
			return standAloneServerMap.get(serverName);
		}else {
			for(GroupModel group : getGroups()){
				if(group.getServer(serverName) != null){
					return group.getServer(serverName);
				}
			}	
		}
		
		return null;
	}
	
	/**
	 * Compares lower-cased names across standalone and grouped servers, so "Node1" matches
	 * "node1".
	 */
	public boolean hasServerIgnoreCase(String serverName){
		for(ServerModel server : getServers()){
			if(server.getName().toLowerCase().equals(serverName.toLowerCase())){
				return true;
			}
		}
		return false;
	}
	
	public boolean hasGroupIgnoreCase(String name){
		for(GroupModel group : getGroups()){
			if(group.getName().toLowerCase().equals(name.toLowerCase())){
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Duplicates are ignored, not replaced: the first group stored under a name stays.
	 */
	public void addGroup(GroupModel group){
		if(group == null || group.getName() == null)
			return;
		
		if(groupMap.get(group.getName()) != null)
			return;
		
		groupMap.put(group.getName(), group);
	}
	
	public void removeGroup(String groupName){
		if(groupName == null)
			return;
		
		if(groupMap.get(groupName) == null)
			return;
		
		groupMap.remove(groupName);
	}
	
	/**
	 * A name already used by any standalone or grouped server makes this call do nothing.
	 */
	public void addServer(ServerModel server){
		if(server == null){
			return;
		}
		
		if(standAloneServerMap.get(server.getName()) != null){
			return;
		}
		
		for(GroupModel group : getGroups()){
			if(group.getServer(server.getName()) != null){
				return;
			}
		}
		
		if(server.getGroupName() == null){
			standAloneServerMap.put(server.getName(), server);
		}else {
			// The group is created on demand with the server's type and version. An existing group
			// can still reject the server inside GroupModel.addServer: a type B server naming a
			// type A group is dropped without notice.
			GroupModel group = groupMap.get(server.getGroupName());
			if(group == null){
				group = new GroupModel(server.getGroupName());
				group.setType(server.getType());
				group.setVersion(server.getVersion());
				groupMap.put(group.getName(), group);
			}
			group.addServer(server);
		}
	}
	
	public void removeServer(String serverName){
		if(serverName == null){
			return;
		}
		
		// A grouped server is removed by name with no type check, and only from the first group
		// found holding that name.
		if(standAloneServerMap.get(serverName) != null){
			standAloneServerMap.remove(serverName);
		}else {
			for(GroupModel group : groupMap.values()){
				if(group == null)
					continue;
				
				if(group.getServer(serverName) != null){
					group.removeServer(serverName);
					break;
				}
			}	
		}
	}
	
	/**
	 * Strictly greater wins: stamps 2000 against 1000 give true, 1000 against 1000 give false, and
	 * a null argument counts as older.
	 */
	public boolean isMoreNew(DomainModel domain){
		if(domain == null)
			return true;
		
		if(timestamp > domain.timestamp){
			return true;
		}
		
		return false;
	}
	
	public DomainModel clone(){
		DomainModel clonedOne = null;
		try {
			// super.clone copies each field by reference, so the maps are replaced below with new
			// maps of cloned servers and groups. The exception cannot occur because the class
			// implements Cloneable.
			clonedOne = (DomainModel)super.clone();
		}catch(CloneNotSupportedException e){
			//ignore
		}
		
		clonedOne.standAloneServerMap = new HashMap<String, ServerModel>();
		for(ServerModel server : standAloneServerMap.values()){
			clonedOne.standAloneServerMap.put(server.getName(), server.clone());
		}
		
		clonedOne.groupMap = new HashMap<String, GroupModel>();
		for(GroupModel group : groupMap.values()){
			clonedOne.groupMap.put(group.getName(), group.clone());
		}
		
		return clonedOne;
	}
	
	/**
	 * Call this after editing a copy meant for DomainManager.updateDomain, which ignores copies
	 * that are not newer than the stored one.
	 */
	public void updateTimestamp(){
		timestamp = System.currentTimeMillis();
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	public String getAdminServerIP() {
		return adminServerIP;
	}

	public void setAdminServerIP(String adminServerIP) {
		this.adminServerIP = adminServerIP;
	}

	public int getAdminServerPort() {
		return adminServerPort;
	}

	public void setAdminServerPort(int adminServerPort) {
		this.adminServerPort = adminServerPort;
	}

	public String getAdminAppName() {
		return adminAppName;
	}

	public void setAdminAppName(String adminAppName) {
		this.adminAppName = adminAppName;
	}
	
	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Goes through toXml, so printing also rewrites the shadow lists.
	 */
	public String toString(){
		return toXml();
	}
	
	/**
	 * Name, interval and timeout are kept. Maps, shadow lists and admin settings are cleared and
	 * the timestamp returns to zero, so any stamped copy counts as newer.
	 */
	public void destroy(){
		servers.clear();
		groups.clear();
		standAloneServerMap.clear();
		groupMap.clear();
		adminServerIP = null;
		adminServerPort = 0;
		adminAppName = null;
		timestamp = 0;
	}
	
	/**
	 * Reads a domain written by toXml. A root element that is not a domain fails the cast, and
	 * XStream refuses types outside the permissions set in getXStream.
	 */
	public static DomainModel fromXml(Reader reader){
		if(reader == null){
			throw new IllegalArgumentException("reader is null!");
		}
		
		DomainModel domain = (DomainModel)getXStream().fromXML(reader);
		
		// The maps are omitted from XML, and absent lists are not created, so any of them may arrive
		// null and is rebuilt here.
		if(domain.standAloneServerMap == null){
			domain.standAloneServerMap = new HashMap<String, ServerModel>();
		}
		
		if(domain.groupMap == null){
			domain.groupMap = new HashMap<String, GroupModel>();
		}
		
		if(domain.servers == null){
			domain.servers = new ArrayList<ServerModel>(1);
		}
		
		if(domain.groups == null){
			domain.groups = new ArrayList<GroupModel>(1);
		}
		
		// Shadow lists are copied into the maps by name, so a repeated name keeps the entry read
		// last.
		for(ServerModel server : domain.servers){
			domain.standAloneServerMap.put(server.getName(), server);
		}
		
		for(GroupModel group : domain.groups){
			domain.groupMap.put(group.getName(), group);
		}
		
		// From here the maps hold the only live data; the next toXml refills the lists.
		domain.servers.clear();
		domain.groups.clear();
		
		// Each group rebuilds its own server map from its shadow list in the same way.
		for(GroupModel group : domain.groupMap.values()){
			if(group != null){
				group.initAfterDeserialize();
			}
		}
		
		return domain;
	}
	
	/**
	 * Group lists must be filled before toXML runs, because GroupModel.serverMap is left out of
	 * XML too.
	 */
	public String toXml(){
		servers.clear();
		servers.addAll(standAloneServerMap.values());
		groups.clear();
		groups.addAll(groupMap.values());
		
		for(GroupModel group : groups){
			if(group != null){
				group.initBeforeSerialize();
			}
		}	
				
		return getXStream().toXML(this);
	}
	
	/**
	 * Synchronized so the shared instance is built once, even when first calls arrive
	 * concurrently.
	 */
	private static synchronized XStream getXStream(){
		
		if(stream == null){
			stream = new XStream(new DomDriver());
			
			// All types are refused first. Then null, primitives, String, ArrayList and classes
			// matching this package's wildcard are allowed back.
			stream.addPermission(NoTypePermission.NONE);
			stream.addPermission(NullPermission.NULL);
			stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
			stream.allowTypes(new Class[]{String.class, ArrayList.class});
			stream.allowTypesByWildcard(new String[]{DomainModel.class.getPackage().getName() + ".*"});
		
			stream.alias("domain", DomainModel.class);
			stream.alias("server", ServerModel.class);
			stream.alias("group", GroupModel.class);
		
			// useAttributeFor matches by field name and type in any class, so these settings write
			// the DomainModel, GroupModel and ServerModel fields as attributes instead of child
			// elements.
			stream.useAttributeFor("timestamp", long.class);
			stream.useAttributeFor("interval", long.class);
			stream.useAttributeFor("timeout", int.class);
			stream.useAttributeFor("adminAppName", String.class);
			stream.useAttributeFor("adminServerIP", String.class);
			stream.useAttributeFor("adminServerPort", int.class);		
		
			stream.useAttributeFor("name", String.class);
			stream.useAttributeFor("type", String.class);
			stream.useAttributeFor("version", String.class);
			stream.useAttributeFor("groupName", String.class);
			
			stream.useAttributeFor("ip", String.class);
			stream.useAttributeFor("adminPort", int.class);
			stream.useAttributeFor("jndiPort", int.class);
			stream.useAttributeFor("httpPort", int.class);
			stream.useAttributeFor("jmxUsername", String.class);
			stream.useAttributeFor("jmxPassword", String.class);
			stream.useAttributeFor("appName", String.class);
			stream.useAttributeFor("isSynchronized", boolean.class);
		
			// Omitted fields are neither written nor read back, so any data they hold must travel
			// through the shadow lists.
			stream.omitField(ServerModel.class, "isAdminServer");
			stream.omitField(ServerModel.class, "startupTime");
			stream.omitField(ServerModel.class, "stopTime");
			stream.omitField(ServerModel.class, "active");
			stream.omitField(ServerModel.class, "status");
			stream.omitField(GroupModel.class, "serverMap");
			stream.omitField(GroupModel.class, "isInitAfterDeserializeFlag");

			stream.omitField(DomainModel.class, "standAloneServerMap");
			stream.omitField(DomainModel.class, "groupMap");
		}
		
		return stream;
	}	
}
