/*
 * Keeps the member list for one cluster, joining active domain servers and, when this server hosts
 * a target of the cluster, this server itself; each joined member is validated, started and
 * registered as a server lifecycle listener. start() builds the list through initClusterMembers
 * and then announces this server to the other servers' consumer MBeans on a background thread,
 * while stop() stops and unregisters every member and empties the list. invokeCallMethodInCluster
 * sends one ClusterMessage to the started members, either queued or sent with its responses
 * collected. The refresh methods re-read the domain to add newly active servers and to update the
 * active flags.
 */
package com.ixvavia.platform.component.cluster.mbean;

import com.ixvavia.platform.component.cluster.ClusterCaller;
import com.ixvavia.platform.component.cluster.ClusterConstants;
import com.ixvavia.platform.component.cluster.ClusterHelper;
import com.ixvavia.platform.component.cluster.ClusterMember;
import com.ixvavia.platform.component.cluster.ClusterMessage;
import com.ixvavia.platform.component.cluster.ClusterProperty;
import com.ixvavia.platform.component.cluster.ClusterService;
import com.ixvavia.platform.component.cluster.ClusterServiceFactory;
import com.ixvavia.platform.component.cluster.ClusterServiceFactoryManager;
import com.ixvavia.platform.component.cluster.LocalClusterTargetRegistry;
import com.ixvavia.platform.component.cluster.Response;
import com.ixvavia.platform.component.cluster.ServerContext;
import com.ixvavia.platform.component.cluster.domain.DomainManager;
import com.ixvavia.platform.component.cluster.domain.ServerModel;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleListenerManager;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBeanClusterService implements ClusterService {
    
    /**
     * Shared by every instance, and used only for start, stop and member logging.
     */
    private static Logger serverlog = LoggerFactory.getLogger(MBeanClusterService.class);
    /**
     * Live member list, also returned by getMembers. Joins and name lookups lock on this list.
     */
    private ArrayList<ClusterMember> members = new ArrayList<ClusterMember>(5);

    private ClusterMember selfMember;
    private String clusterName;
    /**
     * Guards start() and stop(). It becomes true only after the members are joined and the notify
     * thread has been launched.
     */
    private Boolean started = Boolean.FALSE;
    /**
     * Read once at construction from ServerContext and used as the sender name of every outgoing
     * ClusterMessage.
     */
    private String serverName;

    public MBeanClusterService(String clusterName) {
        this.clusterName = clusterName;
        this.serverName = ServerContext.getInstance().getServerName();
    }

    @Override
    public void start() {
        // Only the first call after construction or stop() does any work; later calls return at
        // once. Members are joined before the other servers are told about this start.
        synchronized (started) {
            if (started) {
                return;
            }
            initClusterMembers();
            notifyOtherMembers();
            started = true;
        }
        serverlog.info(new StringBuilder().append("Cluster ").append(clusterName).append(
            "'s MBenaClusterService started").toString());
    }

    @Override
    public void stop() {
        serverlog.info(new StringBuilder().append("Cluster ").append(clusterName).append(
            "'s MBenaClusterService begining to stop").toString());

        synchronized (started) {
            if (!started) {
                serverlog.warn(new StringBuilder().append("Cluster ").append(clusterName).append(
                    "'s MBenaClusterService has stop already").toString());
                return;
            }
        }

        serverlog.info("Begin to stop all cluster members ");
        // Each member is stopped before it is unregistered as a lifecycle listener, so a stopped
        // member receives no further lifecycle events from this service.
        for (ClusterMember member : members) {
            serverlog.info(new StringBuilder().append("Begin to stop member ").append(member)
                .toString());
            member.stop();
            serverlog.info(new StringBuilder().append("Finishing to stop member ").append(member)
                .toString());
            ServerLifecycleListenerManager.getRegistry().unregisterServerLifecycleListener(member);
            serverlog.info(new StringBuilder().append("unregisterServerLifecycleListener member ")
                .append(member).toString());
        }
        // Emptying the list and resetting the flag lets a later start() rebuild the membership
        // from the current domain.
        members.clear();
        started = false;
        serverlog.info(new StringBuilder().append("Cluster ").append(clusterName).append(
            "'s MBenaClusterService stopped").toString());
    }

    @Override
    public boolean isStarted() {
        synchronized (started) {
            return started;
        }
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Joins this server first, but only when the local registry holds a target for this cluster;
     * selfMember is set only if that join returns a member. The other servers are then joined, and
     * any duplicate or failed join simply returns null.
     */
    public void initClusterMembers() {
        ServerModel currentServer = DomainManager.getInstance().getCurrentServer();
        if (LocalClusterTargetRegistry.getInstance().hasClusterTarget(clusterName)) {
            ClusterMember member =
                                   validateClusterMemberAndJoin(true, currentServer.getName(),
                                       currentServer.getIp(), currentServer.getAdminPort(),
                                       clusterName);
            if (member != null) {
                selfMember = member;
            }
        }

        List<ServerModel> servers = DomainManager.getInstance().getDomain().getServers();
        // The admin server loops over every domain server without skipping its own name. Its own
        // entry joins only if the list does not already contain an equal member.
        if (currentServer.isAdminServer()) {
            for (ServerModel server : servers) {
                if (server.isActive()) {
                    validateClusterMemberAndJoin(false, server.getName(), server.getIp(),
                        server.getAdminPort(), clusterName);
                }
            }
            return;
        }
        // Managed servers skip their own entry by name, because self, if present, was joined above
        // with the self flag set.
        for (ServerModel server : servers) {
            if (server.getName().equals(currentServer.getName())) {
                continue;
            }
            if (server.isActive()) {
                validateClusterMemberAndJoin(false, server.getName(), server.getIp(),
                    server.getAdminPort(), clusterName);
            }
        }
    }

    /**
     * Runs on a new thread, so start() does not wait on remote MBean lookups or calls. Each other
     * domain server gets a startup notice on every consumer MBean it exposes, and a server that
     * returns no MBeans is skipped.
     */
    public void notifyOtherMembers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerModel currentServer = DomainManager.getInstance().getCurrentServer();
                List<ServerModel> servers = DomainManager.getInstance().getDomain().getServers();
                for (ServerModel server : servers) {
                    if (server.getName().equals(currentServer.getName())) {
                        continue;
                    }
                    List<ClusterMessageConsumerMBean> mbeans =
                                                               ClusterMBeanHelper.retrieveMBeans(
                                                                   server.getIp(),
                                                                   server.getAdminPort());
                    if (mbeans == null || mbeans.size() == 0) {
                        continue;
                    }
                    for (ClusterMessageConsumerMBean mbean : mbeans) {
                        mbean.clusterMemberStartupNotify(clusterName, currentServer);
                    }
                }

                // in startup mode 2 the admin server is notified as well
                if (ServerContext.getInstance().getStartupMode() == ClusterConstants.SERVER_STARTUP_MODE_AS_MANAGED) {
                    // The admin server is reached through the address held in ServerContext rather
                    // than through the domain server list.
                    List<ClusterMessageConsumerMBean> mbeans =
                                                               ClusterMBeanHelper.retrieveMBeans(
                                                                   ServerContext.getInstance()
                                                                       .getAdminServerIP(),
                                                                   ServerContext.getInstance()
                                                                       .getAdminServerPort());
                    if (mbeans == null || mbeans.size() == 0) {
                        return;
                    }
                    for (ClusterMessageConsumerMBean mbean : mbeans) {
                        mbean.clusterMemberStartupNotify(clusterName, currentServer);
                    }
                    return;
                }

            }
        }).start();

    }

    public ClusterMember getSelfMember() {
        return selfMember;
    }

    /**
     * Joins a server by name while the thread context class loader is switched to ClusterMember's
     * loader, restoring it on both exit paths. A name missing from the domain returns with nothing
     * changed. Unlike validateClusterMemberAndJoin, it sets neither the self flag nor the active
     * flag.
     */
    public void addClusterMember(String serverName) {
        ClusterMember member = null;
        ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ClusterMember.class.getClassLoader());

        ServerModel server = DomainManager.getInstance().getDomain().getServer(serverName);

        if (server == null) {
            Thread.currentThread().setContextClassLoader(previousClassLoader);
            return;
        }
        member =
                 new ClusterMember(clusterName, serverName, server.getIp(), server.getAdminPort(),
                     null);

        if (!members.contains(member)) {
            if (member.validateClusterMember()) {
                members.add(member);
                if (serverlog.isInfoEnabled()) {
                    serverlog.info(new StringBuilder().append("Add cluster member ").append(member)
                        .toString());
                }
                member.start();
                ServerLifecycleListenerManager.getRegistry().registerServerLifecycleListener(member);
            }

        }
        Thread.currentThread().setContextClassLoader(previousClassLoader);
    }

    /**
     * Re-runs validation on the first non-self member whose name matches, ignoring the result. If
     * no member matches, nothing happens.
     */
    public void refreshClusterMember(String serverName) {
        ClusterMember foundMember = null;
        for (ClusterMember member : members) {
            if (!member.isSelf()) {
                if (member.getServerName().equals(serverName)) {
                    foundMember = member;
                    break;
                }
            }
        }

        if (foundMember != null) {
            foundMember.validateClusterMember();
        }
    }

    /**
     * Returns the new member only when no equal member was present and validation passed.
     * Otherwise it returns null, and the member is never started or registered. Only the self
     * member carries the application name property; the others get null.
     */
    private ClusterMember validateClusterMemberAndJoin(boolean isSelf, String serverName,
                                                       String ip, int port, String clusterName) {

        ClusterMember member = null;
        if (isSelf) {
            member =
                     new ClusterMember(clusterName, serverName, ip, port,
                         EnvironmentHolder.getProperty("com.ixvavia.platform.appname"));
        } else {
            member = new ClusterMember(clusterName, serverName, ip, port, null);
        }
        member.setSelf(isSelf);
        member.setActive(true);
        // Holding the lock makes the contains-validate-add sequence a single step with respect to
        // other joins and lookups.
        synchronized (members) {
            if (!members.contains(member)) {
                if (member.validateClusterMember()) {
                    members.add(member);
                    if (serverlog.isInfoEnabled()) {
                        serverlog.info(new StringBuilder().append("Add cluster member ").append(
                            member).toString());
                    }
                    member.start();
                    ServerLifecycleListenerManager.getRegistry().registerServerLifecycleListener(
                        member);
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * Linear search by server name under the list lock. It returns the first match, or null if
     * there is none.
     */
    public ClusterMember getClusterMember(String serverName) {
        synchronized (members) {
            for (ClusterMember member : members) {
                if (member.getServerName().equals(serverName)) {
                    return member;
                }
            }
        }

        return null;
    }

    /**
     * Unknown active servers are joined, and unknown inactive ones are skipped. The self member is
     * left alone, and every other member's active flag is made to mirror the domain. For example,
     * if server B is inactive in the domain but its member is active, the member is set inactive,
     * and a later sync call logs an error for B instead of sending to it.
     */
    public void refreshClusterMembers() {
        for (ServerModel server : DomainManager.getInstance().getDomain().getServers()) {
            ClusterMember member = getClusterMember(server.getName());
            if (member == null) {
                if(server.isActive()){
                    validateClusterMemberAndJoin(false, server.getName(), server.getIp(),
                        server.getAdminPort(), clusterName);
                }
                continue;
            }
            if (member.isSelf()) {
                continue;
            }
            if (server.isActive()) {
                if (!member.isActive()) {
                    member.setActive(true);
                }
            } else {
                if (member.isActive()) {
                    member.setActive(false);
                }
            }
        }
    }

    /**
     * A null method yields an empty list. One message object is shared by all members, and members
     * that are not started are skipped.
     */
    public List<Response> invokeCallMethodInCluster(boolean isSync, long timeout,
                                                    String selfTargetName, Method method,
                                                    Object[] args) {
        List<Response> responseList = new ArrayList<Response>();

        if (method == null) {
            return responseList;
        }
        ClusterMessage message =
                                 new ClusterMessage(serverName, isSync, clusterName, selfTargetName,
                                     method, args);

        for (ClusterMember member : members) {
            if (!member.isStarted()) {
                continue;
            }
            // Async messages are queued whatever the member's active flag is, and they add nothing
            // to the returned list.
            if (!isSync) {
                member.addAsyncMessageToSend(message);
            } else {
                if (member.isActive()) {
                    // Sync responses are appended in member-list order, so the result concatenates
                    // each active member's responses.
                    responseList.addAll(member.sendMessage(message));
                } else {
                    serverlog.error(new StringBuilder().append("Sync message ").append(
                        message).append(" failed to send,due to member is not active")
                        .toString());
                }
            }
        }

        return responseList;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter the membership.
     */
    public List<ClusterMember> getMembers() {
        return members;
    }

    /**
     * Returns null when the config is not clustered, or when the cache mode is blank, NONE, LOCAL,
     * or contains neither _SYNC nor _ASYNC. For example, "repl_sync" upper-cases to "REPL_SYNC"
     * and selects sync mode, while "REPL_ASYNC" does not contain "_SYNC", because its underscore
     * precedes A, so it falls through to async.
     */
    @Override
    public ClusterCaller getClusterCaller(ClusterProperty clusterConfig) {
        if (!ClusterHelper.isClustered(clusterConfig)) {
            return null;
        }
        String cacheMode = ClusterHelper.getCacheMode(clusterConfig);
        if (StringUtils.isNullOrBlank(cacheMode) || ClusterProperty.NONE.equalsIgnoreCase(cacheMode) || ClusterProperty.LOCAL.equalsIgnoreCase(cacheMode)) {
            return null;
        }
        String clusterName = ClusterHelper.getClusterName(clusterConfig);
 
        MBeanClusterCaller caller = new MBeanClusterCaller(clusterName);
        
        // The caller's service is looked up from the default factory by the config's cluster name,
        // not taken from this instance.
        ClusterServiceFactory  serviceFactory = ClusterServiceFactoryManager.getDefaultClusterServiceFactory();
        ClusterService clusterService = serviceFactory.getClusterService(clusterName);
        caller.setClusterService(clusterService);
        
        if (cacheMode.toUpperCase().indexOf("_SYNC") != -1) {
            caller.setSyncCallMode(true);
        } else if (cacheMode.toUpperCase().indexOf("_ASYNC") != -1) {
            caller.setSyncCallMode(false);
        } else {
            return null;
        }
        return caller;
    }

}
