/*
 * Represents one server of a named cluster and carries cluster messages to it, either batched from
 * a background queue or one at a time with collected responses. Callers put asynchronous messages
 * into a bounded queue and wake a SenderThread, which groups them into blocks for
 * sendMessageBlock. For a remote member, blocks go to validated MBeans found at its ip and port.
 * For the member that stands for this server (isSelf), they run on LocalClusterTargetRegistry and
 * then go to any cached MBeans. The self member also runs a ReceiverThread that batches incoming
 * messages the same way. start must be called before messages flow, and lifecycle events and
 * periodic status checks switch the active flag that gates sending, along with the started flag.
 */
package com.ixvavia.platform.component.cluster;

import com.ixvavia.platform.component.cluster.domain.DomainManager;
import com.ixvavia.platform.component.cluster.domain.ServerModel;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleEvent;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleListener;
import com.ixvavia.platform.component.cluster.mbean.ClusterMBeanHelper;
import com.ixvavia.platform.component.cluster.mbean.ClusterMessageConsumerMBean;
import com.ixvavia.platform.component.cluster.mbean.MBeanClusterService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterMember implements ServerLifecycleListener {
	private static Logger serverlog= LoggerFactory.getLogger(ClusterMember.class);
	/**
	 * A send block is flushed once this many milliseconds have passed since the last successful
	 * send, even if it holds fewer than MAX_BLOCK_SIZE messages.
	 */
	private static int EXPIRED_TIME_BEFORE_SEND_BLOCK = 500;
	/**
	 * Same flush age for the receive side, measured from lastReceiveBlockTime.
	 */
	private static int EXPIRED_TIME_BEFORE_PROCESS_BLOCK = 300;
	private static int MAX_BLOCK_SIZE = 200; // maxThroughputRate = MAX_BLOCK_SIZE / expiredTime per every server
	/**
	 * Blocks of up to 205 messages are sent whole; only larger ones are split into chunks of
	 * MAX_BLOCK_SIZE.
	 */
	private static int ACT_MAX_BLOCK_SIZE = MAX_BLOCK_SIZE + 5;
	/**
	 * Longest wait of both worker threads between checks, and the minimum spacing of status
	 * refreshes in SenderThread.
	 */
	private static int heartBeatInterval = 5000;
	/**
	 * When the send queue holds this many messages, the oldest is dropped and logged before a new
	 * one is added.
	 */
	private static int MAX_MESSAGE_QUEUE_SIZE = 100000;
	
	private String serverName;
	private String appName;
	private String clusterName;

	private String ip;
	private int port;
	/**
	 * Marks the member that stands for this server: it gets a ReceiverThread and dispatches
	 * through the local registry before any cached MBeans, instead of probing remote MBeans first.
	 */
	private boolean isSelf = false;
	private boolean active = false; // if is true, client can send messages
	private SenderThread senderThread;
	private ReceiverThread receiverThread;
	/**
	 * Wait/notify monitors kept apart from the queue monitors, so producers release the queue lock
	 * before waking a worker.
	 */
	private Object lockForSend = new Object();
	private Object lockForReceive = new Object();
	private boolean started = false;
	private boolean stopped = false;
	private Queue<ClusterMessage> asyncMessagesQueue = new LinkedList<ClusterMessage>();
	private Queue<ClusterMessage> receiveMessagesQueue = new LinkedList<ClusterMessage>();
	/**
	 * Cached MBeans that passed the probe in retrieveValidMBeans; null or empty makes the next
	 * remote send probe again, and a STOP event for this member resets it to null.
	 */
	private ClusterMessageConsumerMBean[] _mbeans = null;
	private static int MAX_INACTIVE_COUNT = 4;
	/**
	 * Counts consecutive inactive status checks; the MAX_INACTIVE_COUNT-th in a row clears
	 * started.
	 */
	private int inactiveCnt = 0;
	
	public ClusterMember(String clusterName, String serverName, String ip, int port, String appName) {
		this.clusterName = clusterName;
		this.serverName = serverName;
		this.ip = ip;
		this.port = port;
		this.appName = appName;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isStarted() {
		return started;
	}
	public boolean isSelf() {
		return isSelf;
	}
	public void setSelf(boolean isSelf) {
		this.isSelf = isSelf;
	}
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public String getAppName() {
		return this.appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getClusterName() {
		return clusterName;
	}
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}
	/**
	 * Bounded enqueue: at MAX_MESSAGE_QUEUE_SIZE the head is polled and discarded so the size
	 * never passes the limit, then SenderThread is woken through lockForSend.
	 */
	public void addAsyncMessageToSend(ClusterMessage message) {
		synchronized(asyncMessagesQueue) {
			if(asyncMessagesQueue.size() == MAX_MESSAGE_QUEUE_SIZE) {
				ClusterMessage msg = asyncMessagesQueue.poll();
				serverlog.error(new StringBuilder("member ").append(this.toString()).append(
				": Exceed max message queue size ").append(MAX_MESSAGE_QUEUE_SIZE).append(
				" msg ").append(msg).append(" is discarded. Please increase it through cache's cluster config").toString());
			}
			asyncMessagesQueue.add(message);
		}
		synchronized(lockForSend) {
			lockForSend.notifyAll();
		}
	}
	/**
	 * Unbounded enqueue for incoming messages; only a self member has a ReceiverThread to drain
	 * this queue.
	 */
	public void receiveMessage(ClusterMessage message) {
		synchronized(receiveMessagesQueue) {
			receiveMessagesQueue.add(message);
		}
		synchronized(lockForReceive) {
			lockForReceive.notifyAll();
		}
	}	
	
	public void start() {
		
		// active is set before the threads exist so the first SenderThread pass does not skip the
		// queue.
		stopped = false;
		active = true;
		
		if(isSelf) {
			receiverThread = new ReceiverThread();
			receiverThread.setName(new StringBuilder("ClusterMember[").append(
					clusterName).append(":").append(serverName).append("] ReceiverThread").toString());
			receiverThread.setDaemon(true);
			receiverThread.start();
			
			serverlog.info(receiverThread.getName() + "[" + receiverThread.hashCode() + "] is started.");
		}

		senderThread = new SenderThread();
		senderThread.setName(new StringBuilder("ClusterMember[").append(
				clusterName).append(":").append(serverName).append("] SenderThread").toString());
		senderThread.setDaemon(true);
		senderThread.start();
		
		
		// Spins until SenderThread.run sets started, so start returns only after the sender loop
		// has begun.
		while (!started) {
			Thread.yield();
			if(serverlog.isDebugEnabled())
				serverlog.debug("<<<  Thread.yield() when start()");
		}
		
		serverlog.info(senderThread.getName() + "[" + senderThread.hashCode() + "] is started.");
	}
	
	/**
	 * stop must follow start, since it dereferences the thread fields and then sets them to null;
	 * the flag ends each loop and the interrupt wakes a thread blocked in wait.
	 */
	public void stop() {
		started = false;
		stopped = true;
		
		if(isSelf) {
			receiverThread.cancel();
			receiverThread.interrupt();
			receiverThread = null;
		}
		senderThread.cancel();
		senderThread.interrupt();
		senderThread = null;
	}
	
	public boolean isStopped() {
		return stopped;
	}
	
	/**
	 * Counts pending outgoing messages only, not the receive queue.
	 */
	public int getMessageNumber() {
		int size;
		synchronized(asyncMessagesQueue) {
			size = asyncMessagesQueue.size();
		}
		return size;
	}
	
	/**
	 * Drains receiveMessagesQueue in blocks and dispatches each block with
	 * callMethodBlockInClusterAsync(messages, false).
	 */
	class ReceiverThread extends Thread {
		private long lastReceiveBlockTime = System.currentTimeMillis();
		private int lastQueueSize = 0;
		private boolean cancelled = false;
		
		/* process message if have */
		private boolean processMessage() {
			
			ClusterMessage[] messages = null;
			synchronized(receiveMessagesQueue) {
				int size = receiveMessagesQueue.size();
				if(size == 0) {
					return false;
				}
					
				// A block is taken when the queue reaches MAX_BLOCK_SIZE or the age since
				// lastReceiveBlockTime reaches EXPIRED_TIME_BEFORE_PROCESS_BLOCK. Otherwise a
				// queue that grew since the last check returns true so run polls again at once,
				// while an unchanged size returns false and run waits.
				long timeDiff = System.currentTimeMillis() - lastReceiveBlockTime;
				if (size < MAX_BLOCK_SIZE && 
						timeDiff < EXPIRED_TIME_BEFORE_PROCESS_BLOCK) {
					if(size > lastQueueSize) {
						lastQueueSize = size;
						return true;
					}
					return false;
				}
				// The whole queue is copied and cleared under its lock, so a block can exceed
				// MAX_BLOCK_SIZE; dispatch runs after the lock is released so producers are not
				// held up by it.
				messages = receiveMessagesQueue.toArray(new ClusterMessage[0]);
				receiveMessagesQueue.clear();
			}
			
			LocalClusterTargetRegistry.getInstance().callMethodBlockInClusterAsync(messages, false);
			
			return true;
		}
		
		public void cancel() {
			cancelled = true;
		}
		
		public void run() {
			
			while(!cancelled) {
				
				if(processMessage())
					continue;
				
				synchronized(lockForReceive) {
					try {
						// Returns early when receiveMessage notifies; an interrupt is logged and
						// the loop re-checks cancelled.
						lockForReceive.wait(heartBeatInterval); // wait up to heartBeatInterval ms
					} catch (InterruptedException e) {
						if(serverlog.isWarnEnabled())
							serverlog.warn("ClusterMember " + clusterName + ";" + serverName + "' ReceiveThread is interrupted.");
					}
				}
			}
			
			serverlog.info("ClusterMember " + clusterName + ";" + serverName + "' ReceiveThread is stopped.");
		}
	}

	/**
	 * Batches asyncMessagesQueue into blocks for sendMessageBlock and, between blocks, refreshes
	 * member status at most once per heartbeat.
	 */
	class SenderThread extends Thread {
		private long lastSendBlockTime = System.currentTimeMillis();
		private int lastQueueSize = 0;
		private boolean cancelled = false;
		
		/* process message if have */
		private boolean processMessage() {
			// An inactive member leaves its queue untouched; messages wait, up to the queue limit,
			// until it is active again.
			if(!isActive()) 			
				return false;
		
			ClusterMessage[] messages = null;
			synchronized(asyncMessagesQueue) {
				int size = asyncMessagesQueue.size();
				if(size == 0) {
					return false;
				}
					
				// Example: 50 queued messages 200 ms after the last successful send stay queued;
				// at 500 ms, or at 200 queued, the whole queue becomes one block.
				long timeDiff = System.currentTimeMillis() - lastSendBlockTime;
				if (size < MAX_BLOCK_SIZE && 
						timeDiff < EXPIRED_TIME_BEFORE_SEND_BLOCK) {
					if(size > lastQueueSize) {
						lastQueueSize = size;
						return true;
					}
					return false;
				}
				messages = asyncMessagesQueue.toArray(new ClusterMessage[0]);
				asyncMessagesQueue.clear();
			}
			// The timer and size mark reset only on success, so the age keeps counting from the
			// last success; the block's messages were already removed from the queue either way.
			if (sendMessageBlock(messages))
			{
				lastSendBlockTime = System.currentTimeMillis();
				lastQueueSize = 0;
			}

			return true;
		}
		
		public void cancel() {
			cancelled = true;
		}
		
		public void run() {
			// Releases the spin in start().
			started = true;
			long lastRefreshTime = System.currentTimeMillis();
			
			while(!cancelled) {
				
				if(processMessage()) 
					continue;
				
				synchronized(lockForSend) {
					try {
						long startTime = System.currentTimeMillis();
						
						// Woken early by addAsyncMessageToSend; the debug log reports waits that
						// ended more than 500 ms before the full interval.
						lockForSend.wait(heartBeatInterval);
						
						if (serverlog.isDebugEnabled())
						{
							long endTime = System.currentTimeMillis();
							if (endTime - startTime < heartBeatInterval - 500)
								serverlog.debug(new StringBuilder("<<<  after wait ").append(
										endTime - startTime).append(" ms at ").append(
										serverName).append(" when received message notification").toString());
						}
					} catch (InterruptedException e) {
						if(serverlog.isWarnEnabled())
							serverlog.warn("ClusterMember " + clusterName + ";" + serverName + "' SenderThread is interrupted.");
						// After an interrupt the loop goes back to the cancelled check and skips
						// the refresh.
						continue;
					}
				}
			
				// Second pass picks up messages that arrived during the wait.
				if(processMessage())
					continue;

				long now = System.currentTimeMillis();
				long interval = now - lastRefreshTime;
				// Spacing is measured from the last refresh, not from each wait, so busy sending
				// delays but does not multiply refreshes.
				if(interval > heartBeatInterval) {
					lastRefreshTime = now;

					if(isSelf) { //refresh all cluster members
						MBeanClusterService mbeanClusterService = (MBeanClusterService)ClusterServiceFactoryManager.
								getDefaultClusterServiceFactory().getClusterService(ClusterMember.this.clusterName);
						mbeanClusterService.refreshClusterMembers();
					}
					else // refresh itself
						refreshMemberStatus();
				}
			}
			
			serverlog.info("ClusterMember " + clusterName + ";" + serverName + "' SenderThread is stopped.");
		}	
	}
	
	/**
	 * Mirrors the domain's view of this server: an active server restores active and started and
	 * resets the counter; each inactive check clears active at once but clears started only on the
	 * MAX_INACTIVE_COUNT-th consecutive one. An unknown server name leaves all flags unchanged.
	 */
	public void refreshMemberStatus() {
		ServerModel server = DomainManager.getInstance().getDomain().getServer(serverName);
		if(server == null)
			return; // not found server, just return
		if(server.isActive()) {
			active = true;
			started = true;
			inactiveCnt = 0;
		} else {
			active = false;
			inactiveCnt ++;
			if(inactiveCnt == MAX_INACTIVE_COUNT) {
				started = false;
			}
		}
	}

	/**
	 * Example: 450 messages go out as 200 and 200 (left 50), then a tail of 50; 206 go out as 200
	 * and a tail of 6. Only an unsplit block reports the real outcome; the split path returns true
	 * whatever the chunks returned.
	 */
	public boolean sendMessageBlock(ClusterMessage[] messages) { 
		if(serverlog.isDebugEnabled())
		{
			serverlog.debug(new StringBuilder("Send ").append(messages.length).append(" messages to ").append(
					this.toString()).toString());
		}
		
		if (messages.length <= ACT_MAX_BLOCK_SIZE)
			return sendMessageBlockInternal(messages);

		int start = 0;
		int left = messages.length;

		do {
			ClusterMessage[] msgsToSend = new ClusterMessage[MAX_BLOCK_SIZE];
			System.arraycopy(messages, start, msgsToSend, 0, MAX_BLOCK_SIZE);
			sendMessageBlockInternal(msgsToSend);
			left -= MAX_BLOCK_SIZE;
			start += MAX_BLOCK_SIZE;
		} while(left >= MAX_BLOCK_SIZE);

		if (left > 0)
		{
			ClusterMessage[] msgsToSend = new ClusterMessage[left];
			System.arraycopy(messages, start, msgsToSend, 0, left);
			sendMessageBlockInternal(msgsToSend);
		}
		
		return true;
	}
	
	/**
	 * For a remote member, MBeans are probed on first use and tried from last to first; the first
	 * exception ends the round, the list is probed again and the whole block is resent to every
	 * MBean in it, with later errors only logged. False means no valid MBean was found. For the
	 * self member the result is always true.
	 */
	private boolean sendMessageBlockInternal(ClusterMessage[] messages) {
		boolean foundError = false;
		
		if(!isSelf) {
			if(_mbeans == null || _mbeans.length == 0) {
				if(!retrieveValidMBeans()) {
					return false;
				}
			}
	
			// on error, retrieve the valid mbeans again and retry
			for(int i = _mbeans.length; i > 0; i--) {
				try {
					_mbeans[i - 1].processMessages(messages);
				}
				catch(Exception e) {
					foundError = true;
					break;
				}
			}
			
			if(foundError == false)
				return true;
			else {
				try {
					if(!retrieveValidMBeans()) {
						return false;
					}
				} catch (Throwable e) {
					return false;
				}
				
				for(int i = _mbeans.length; i > 0; i--) {
					try {
						_mbeans[i - 1].processMessages(messages);
					} catch(Throwable e) {	
						serverlog.error("Cluster member process message error!", e);
					}
				}
				
				return true;
			}
		}

		LocalClusterTargetRegistry.getInstance().callMethodBlockInClusterAsync(messages, true);
		if(_mbeans == null || _mbeans.length <= 0)
			return true;

		for(int i = _mbeans.length; i > 0; i--) {
			try {
				_mbeans[i - 1].processMessages(messages);
			} catch(Throwable e) {	
				serverlog.error("Cluster member process message error!", e);
			}
		}
		return true;
	}	
	
	/**
	 * A null message yields an empty list. For the self member the call runs on the local
	 * registry, its responses are stamped with this server's local IP, admin port and local=true,
	 * and then each cached MBean adds its responses.
	 */
	public List<Response> sendMessage(ClusterMessage msg) {
		if(msg == null)
			return  new ArrayList<Response>(0);
			
		List<Response> ret = new ArrayList<Response>();
		if(isSelf) {
			String clusterName = msg.getClusterName();
			String selfTargetName = msg.getSelfTargetName();
			ClusterMethod method = msg.getMethod();
			Object[] args = msg.getArgs();

			List<Response> localRespList = LocalClusterTargetRegistry.getInstance().callMethodInCluster(clusterName, selfTargetName, method.getMethodName(),
					method.getParameterTypes(), args, true);
			
			String localIP = ServerContext.getInstance().getLocalIP();
			int localPort = ServerContext.getInstance().getAdminPort();
			for(Response response : localRespList) {
				response.setIp(localIP);
				response.setPort(localPort);
				response.setLocal(true);
			}
			
			ret.addAll(localRespList);

			if(_mbeans == null || _mbeans.length <= 0)
				return ret;

			for(int i = _mbeans.length; i > 0; i--) {
				try {
					ret.addAll(_mbeans[i - 1].processMessage(msg));
				} catch(Exception e) {	
					serverlog.error(new StringBuilder(String.valueOf(serverName)).append(
							": Fails to  processMessage(").append(msg.getMethod().getMethodName()).append(") ! ").toString(), e);
					Response resp = new Response();
					resp.setCluster(msg.getClusterName());
					resp.setTargetName(msg.getSelfTargetName());
					resp.setIp(ip);
					resp.setPort(port);
					resp.setLocal(false);
					resp.setSelf(false);
					resp.setThrowable(e);
					
					// A failing MBean replaces everything gathered so far with one error response
					// carrying this member's ip and port; MBeans visited after it still append to
					// that new list.
					ret = new ArrayList<Response>();
					ret.add(resp);
				}
			}
			
			return ret;
		}
		
		boolean foundError = false;
		
		if(_mbeans == null || _mbeans.length == 0) {
			if(!retrieveValidMBeans()) {
				return new ArrayList<Response>();		
			}
		}

		// on error, retrieve the valid mbeans again and retry
		for(int i = _mbeans.length; i > 0; i--) {
			try {
				ret.addAll(withAddress(_mbeans[i - 1].processMessage(msg)));
			}
			catch(Exception e) {
				foundError = true;
				break;
			}
		}
		
		if(foundError == false)
			return ret;
		else {
			try {
				if(!retrieveValidMBeans()) {
					return new ArrayList<Response>();	
				}
			} catch (Exception e) {
				return new ArrayList<Response>();
			}
			
			// the retry answers for every MBean, so the answers of the first round are dropped
			ret.clear();
			for(int i = _mbeans.length; i > 0; i--) {
				try {
					ret.addAll(withAddress(_mbeans[i - 1].processMessage(msg)));
				} catch(Exception e) {	
					serverlog.error(new StringBuilder(String.valueOf(serverName)).append(
							": Fails to  processMessage(").append(msg.getMethod().getMethodName()).append(") ! ").toString(), e);
					Response resp = new Response();
					resp.setCluster(msg.getClusterName());
					resp.setTargetName(msg.getSelfTargetName());
					resp.setIp(ip);
					resp.setPort(port);
					resp.setLocal(false);
					resp.setSelf(false);
					resp.setThrowable(e);
					
					ret = new ArrayList<Response>();
					ret.add(resp);
				}
			}
			
			return ret;
		}
	}
	
	/**
	 * Stamps the responses of this remote member with its ip and admin port.
	 */
	private List<Response> withAddress(List<Response> responses) {
		for(Response response : responses) {
			response.setIp(ip);
			response.setPort(port);
		}
		return responses;
	}
	
	/**
	 * Keeps only MBeans that answer a probe of
	 * LocalClusterTargetRegistry.METHOD_HAS_CLUSTER_TARGET for this cluster with Boolean true in
	 * the first response; no responses, a null response or value, a non-Boolean value or false
	 * drops the MBean.
	 */
	private boolean retrieveValidMBeans() {
		List<ClusterMessageConsumerMBean> allMBeans = ClusterMBeanHelper.retrieveMBeans(ip, port);  
		if(allMBeans == null || allMBeans.size() == 0)
			return false;
		else {
			ClusterMessage testMessage = null;
			try {
				// The probe method is looked up by its constant name; a failed lookup is logged
				// and leads to false.
				testMessage = new ClusterMessage(ServerContext.getInstance().getServerName(), true, clusterName, null, LocalClusterTargetRegistry.class.getDeclaredMethod(LocalClusterTargetRegistry.METHOD_HAS_CLUSTER_TARGET, String.class), new String[] {clusterName});
			} catch (SecurityException e) {
				serverlog.error("Get Validation MBeans error!",e);					
			} catch (NoSuchMethodException e) {
				serverlog.error("Get Validation MBeans error!",e);
			}
			
			if(testMessage == null)
				return false;

			// Walks backwards so remove(i) never shifts an index still to be visited.
			for(int i = allMBeans.size() - 1; i >= 0;  --i) {
				ClusterMessageConsumerMBean mbean = allMBeans.get(i);
				List<Response> resps = null;
				try {
					resps = mbean.processMessage(testMessage);
				} catch (Exception e) {
					// an MBean the probe cannot reach is dropped like one that answers false
				}
				if(resps == null || resps.size() == 0)
					allMBeans.remove(i);
				else {
					Response resp = resps.get(0);
					if(resp == null)
						allMBeans.remove(i);
					else {
						Object value = resp.getValue();
						if(value == null || !(value instanceof Boolean) || !((Boolean) value).booleanValue()) {
							allMBeans.remove(i);
						}						
					}
				}
			}

			// _mbeans is replaced only when at least one MBean passed; otherwise the previous
			// cache stays and false is returned.
			if(allMBeans.size() > 0) {
				_mbeans = new ClusterMessageConsumerMBean[allMBeans.size()];
				allMBeans.toArray(_mbeans);
				return true;
			} else
				return false;
		}
	}

	/* send a test message to validate whether a cluster member can receive cluster messages.
	 * @return whether validation is succeed or not.
	 */
	public boolean validateClusterMember() {
		// The self member needs no MBeans, so it always validates; otherwise success means the
		// probe found at least one MBean and refreshed the cache.
		if(isSelf)
			return true;

		// just retries to get MBeans
		if(retrieveValidMBeans())
			return true;
		else
			return false;
	}
	
	/**
	 * Includes hashCode, so log lines of equal members carry the same id.
	 */
	public String toString() {	
		StringBuffer buf = new StringBuffer();
		buf.append("ClusterMember[");
		buf.append(hashCode());
		buf.append("]_");
		buf.append(clusterName);
		buf.append(":");
		buf.append(serverName);
		buf.append(":");
		buf.append(ip);
		buf.append(":");
		buf.append(port);
		if(appName != null) {
			buf.append("/");
			buf.append(appName);
		}
		return buf.toString();
	}
	
	/**
	 * redefines hashCode and equals method,ensures this hashCode to be same when server restart.
	 */
	public int hashCode() {
		// Weighted sum of the identifying bytes; example: port 10, cluster "A", server "B", no
		// app, ip "C" gives 30 + 65 + 7*66 + 67 = 624. Bytes come from the platform default
		// charset, and a null clusterName, serverName or ip throws NullPointerException.
		int ret = getPort() * 3;
		
		for(byte b : clusterName.getBytes())
			ret += b;
		
		for(byte b : serverName.getBytes())
			ret += b * 7;
		
		if(appName != null)
			for(byte b : appName.getBytes())
				ret += b * 7;
		
		for(byte b : ip.getBytes())
			ret += b;
		
		return ret;
	}
			
	/**
	 * Compares the same fields hashCode reads, so equal members hash equal; two null app names
	 * count as equal.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof ClusterMember) {
			ClusterMember other = (ClusterMember)obj;
			if(clusterName.equals(other.getClusterName()) && serverName.equals(other.getServerName()) && 
					((appName == null && other.getAppName() == null) || (appName != null && appName.equals(other.getAppName())))
					&& ip.equals(other.getIp()) && port == other.getPort())
				return true;
			else
				return false;
		} else
			return false;
	}

	public void handleEvent(ServerLifecycleEvent event) {
		// This local names the server in the event and hides the field, which is read as
		// this.serverName.
		String serverName = event.getServerName();
		if(event.getEventType() == ServerLifecycleEvent.EVENT_TYPE_STARTUP) {
			// On any STARTUP, the self member refreshes every member of its cluster.
			if(isSelf) {
				MBeanClusterService mbeanClusterService = (MBeanClusterService)ClusterServiceFactoryManager.
						getDefaultClusterServiceFactory().getClusterService(clusterName);
				mbeanClusterService.refreshClusterMembers();				
			}
			// On this member's own startup, stale queued messages are dropped, the calling thread
			// sleeps about two seconds with interrupts ignored, and only then is the member marked
			// active and started.
			if(serverName.equals(this.serverName)) {
				synchronized(asyncMessagesQueue) {
					asyncMessagesQueue.clear();
				}
				
				try {
					Thread.sleep(2000L);
				} catch(Exception e) {
				}
				serverlog.info("memeber " + serverName + " started.");
				this.active = true;
				this.started = true;
			}
		} else if(event.getEventType() == ServerLifecycleEvent.EVENT_TYPE_STOP) {
			// On its own STOP the MBean cache is cleared so the next remote send probes again, and
			// pending messages are dropped.
			if(serverName.equals(this.serverName)) {
				serverlog.info("memeber " + serverName + " stopped.");
				this._mbeans = null;
				this.active = false;
				this.started = false;
				synchronized(asyncMessagesQueue) {
					asyncMessagesQueue.clear();
				}
			}
		}
	}
}
