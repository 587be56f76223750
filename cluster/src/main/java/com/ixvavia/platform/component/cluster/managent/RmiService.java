package com.ixvavia.platform.component.cluster.managent;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * The RMI registry on the admin port, in which the JMX connector binds its stub.
 */
public class RmiService {

	private int port;

	private RMIClientSocketFactory clientSocketFactory;

	private RMIServerSocketFactory serverSocketFactory;

	private Registry registry;

	private RmiService(int port, RMIClientSocketFactory clientSocketFactory,
			RMIServerSocketFactory serverSocketFactory) {
		this.port = port;
		this.clientSocketFactory = clientSocketFactory;
		this.serverSocketFactory = serverSocketFactory;
	}

	/**
	 * Null factories give the default sockets, which the JMX connector can share on the same port.
	 */
	public static RmiService getRmiService(String host, int port,
			RMIClientSocketFactory clientSocketFactory, RMIServerSocketFactory serverSocketFactory) {
		return new RmiService(port, clientSocketFactory, serverSocketFactory);
	}

	public void start() throws RemoteException {
		if (clientSocketFactory == null && serverSocketFactory == null) {
			registry = LocateRegistry.createRegistry(port);
		} else {
			registry = LocateRegistry.createRegistry(port, clientSocketFactory, serverSocketFactory);
		}
	}

	public void stop() throws RemoteException {
		if (registry != null) {
			UnicastRemoteObject.unexportObject(registry, true);
			registry = null;
		}
	}
}
