/*
 * Starts and stops a server's JMX management service. startup opens an RMI service on the
 * configured local IP and admin port. It then starts an MBean server connector on the same host
 * and port, with optional credentials, and registers management MBeans from an annotation scan
 * into the local MBean server, falling back to two default MBeans when the scan finds none. The
 * rmi and serverConnector fields are set by startup and used by stop, so stop expects a completed
 * startup. While the service runs, an Application MBean serves as the server lifecycle listener
 * registry, and stop resets it to null.
 */
package com.ixvavia.platform.component.cluster.managent;

import com.ixvavia.platform.component.cluster.ServerContext;
import com.ixvavia.platform.component.cluster.annotation.MBean;
import com.ixvavia.platform.component.cluster.domain.DomainManager;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleListenerManager;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleListenerRegistry;
import com.ixvavia.platform.component.cluster.mbean.Application;
import com.ixvavia.platform.component.cluster.mbean.ClusterMessageConsumer;
import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.repository.AnnotationRepository;
import com.ixvavia.platform.component.common.repository.ClassRepository;
import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.common.utils.StringUtils;

import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理服务容器
 * 
 */
@Activate
public class MBeanServiceContainer implements Container {

    private Logger log = LoggerFactory.getLogger(MBeanServiceContainer.class);

    private RmiService rmi;

    private MBeanServerConnector serverConnector;

    public void startup() {
        log.info("Begin to start JMX Service");

        // start the rmi service
        int adminPort = ServerContext.getInstance().getAdminPort();

        String localIP = ServerContext.getInstance().getLocalIP();

        try {
            // Any failure creating or starting the RMI service is rethrown unchecked, so startup
            // ends before the connector or any MBean exists.
            rmi = RmiService.getRmiService(localIP, adminPort, null, null);
            rmi.start();
            log.info("RMI Service started at " + localIP + ":"
                + adminPort);

        } catch (Exception e) {
            throw new ManagementRuntimeException(e);
        }

        serverConnector = new MBeanServerConnector();
        serverConnector.setHost(localIP);
        serverConnector.setPort(adminPort);
        String userName = ServerContext.getInstance().getJmxUsername();
        String password = ServerContext.getInstance().getJmxPassword();
        // Each credential is set only when StringUtils.isNotNull accepts it; otherwise its setter
        // is never called.
        if (StringUtils.isNotNull(userName)) {
            serverConnector.setUserName(userName);
        }
        if (StringUtils.isNotNull(password)) {
            serverConnector.setPassword(password);
        }

        // Only the exception itself and its immediate cause are checked for
        // InstanceAlreadyExistsException, so a deeper-nested one still aborts startup like any
        // other error.
        try {
            serverConnector.start();
        } catch (Exception e) {
            // 如果与前面创建的connector同名，则不需要再次注册。
            if (e instanceof InstanceAlreadyExistsException
                || (e.getCause() instanceof InstanceAlreadyExistsException)) {
                // do nothing
            } else {
                throw new ManagementRuntimeException(
                    "Fails to start JMX connector.", e);
            }
        }

        MBeanServer mbs = LocalMBeanServerFactory.getLocalMBeanServer();

        String appName = EnvironmentHolder
            .getProperty("com.ixvavia.platform.appname");

        // MBean will register  to local MBeanServer
        URLClassLoader classLoader = (URLClassLoader) Thread.currentThread()
            .getContextClassLoader();
        // The context class loader must be a URLClassLoader or this cast throws
        // ClassCastException; the scan is given the single pattern ".*".
        AnnotationRepository repository = new AnnotationRepository(classLoader);
        repository.scanAnnotation(new String[] { ".*" });
        Class<?>[] mbeanClasses = repository.getAnnotatedClasses(MBean.class);
        for (Class<?> clazz : mbeanClasses) {
            MBean mbean = clazz.getAnnotation(MBean.class);
            // Only the first listed implementation of each annotated type is instantiated, with no
            // arguments; if two classes implement it, get(0) wins. Types with no listed
            // implementation, or whose instantiation returns null, are skipped.
            List<String> implClasses = ClassRepository.getClassInfo(
                clazz.getName()).getImplementClasses();
            if (implClasses != null && implClasses.size() > 0) {
                String implementClass = implClasses.get(0);
                Object obj = ClassUtils.newInstance(implementClass, 
                    new Object[0]);
                if (obj != null) {
                    // The MBean is registered under type management with the app name and the
                    // annotation's name; registerMBean replaces any MBean already registered under
                    // that name.
                    registerMBean(mbs, ObjectNameFactory.MANAGEMENT_TYPE,
                        appName, mbean.name(), obj);
                    // The Application MBean also becomes the lifecycle listener registry, in every
                    // startup mode. stop() clears it again.
                    if (obj instanceof Application) {
                        ServerLifecycleListenerManager
                            .setRegistry((ServerLifecycleListenerRegistry) obj);
                    }
                    log.info("Registry mbean " + mbean.name() + "("
                        + implementClass + ") success!");
                }
            }
        }

        // Defaults are used only when the scan found no annotated classes at all; if annotated
        // classes exist but none yields an instance, no MBean is registered.
        if (mbeanClasses.length == 0) {
            registerDefaultMBean(mbs, appName, "ApplicationManagementMBean",
                new Application());

            registerDefaultMBean(mbs, appName, "ClusterNotifierMBean",
                new ClusterMessageConsumer());
        }

        // The domain is refreshed only when a non-blank group name is configured, after all MBeans
        // are registered.
        if (StringUtils.isNotNullAndBlank(ServerContext.getInstance()
            .getGroupName())) {
            // 刷新domain
            DomainManager.getInstance().refreshDomain();
        }

        log.info("JMX Service started");
    }

    /**
     * Registers a directly built instance the same way the scan loop does, including making an
     * Application the lifecycle listener registry.
     */
    private void registerDefaultMBean(MBeanServer mbs, String appName,
        String mbeanName, Object obj) {
        if (obj != null) {
            registerMBean(mbs, ObjectNameFactory.MANAGEMENT_TYPE, appName,
                mbeanName, obj);
            if (obj instanceof Application) {
                ServerLifecycleListenerManager
                    .setRegistry((ServerLifecycleListenerRegistry) obj);
            }
            log.info("Registry mbean " + mbeanName
                + "(" + obj.getClass().getName() + ") success!");
        }
    }

    @Override
    public void stop() throws ManagementRuntimeException {
        try {
            // An InstanceNotFoundException, direct or as immediate cause, is ignored so stop can
            // continue; any other error is thrown before the registry is cleared and RMI is
            // stopped.
            serverConnector.stop();
        } catch (Exception e) {
            if (e instanceof InstanceNotFoundException
                || (e.getCause() instanceof InstanceNotFoundException)) {
                // do nothing
            } else {
                throw new ManagementRuntimeException(
                    "Fails to stop JMX connector", e);
            }
        }

        ServerLifecycleListenerManager.setRegistry(null);

        try {
            // A RemoteException here is only logged, so stop still finishes and logs completion.
            rmi.stop();
        } catch (RemoteException e) {
            log.error("Stop jmx service error!", e);
        }
        log.info("JMX Service stopped");
    }

    public void registerMBean(MBeanServer mbs, String type, 
        String appName, String mbeanName, Object object) {
        // With a null contribution name this yields, for example,
        // cap:type=management,appName=app1,name=Foo; a null or blank appName is left out, giving
        // cap:type=management,name=Foo.
        ObjectName objectName = ObjectNameFactory.buildObjectName(type,
            appName, null, mbeanName);
        // Unregistering first lets a repeated startup replace an existing MBean instead of
        // failing. Errors from unregistering and registering are only printed, never thrown, so
        // startup continues past an MBean that cannot be registered.
        if (mbs.isRegistered(objectName)) {
            try {
                mbs.unregisterMBean(objectName);
            } catch (MBeanRegistrationException e) {
                e.printStackTrace();
            } catch (InstanceNotFoundException e) {
                e.printStackTrace();
            }
        }
        try {
            mbs.registerMBean(object, objectName).getObjectName();
        } catch (InstanceAlreadyExistsException e) {
            e.printStackTrace();
        } catch (MBeanRegistrationException e) {
            e.printStackTrace();
        } catch (NotCompliantMBeanException e) {
            e.printStackTrace();
        }
    }

    public int index() {
        return 0;
    }
}
