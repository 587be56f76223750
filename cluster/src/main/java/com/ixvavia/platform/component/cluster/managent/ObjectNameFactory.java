package com.ixvavia.platform.component.cluster.managent;

import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * ObjectName生成工厂,生成以cap:type=&lt;主分类&gt;,appName=&lt;应用名&gt;
 * ,contributionName=&lt;模块名&gt;开头的ObjectNam
 * 
 */
public class ObjectNameFactory {

    /** 用于注册配置项相关的的 MBean */
    public static final String CONFIG_TYPE = "config";

    /** 用于注册管理用途的MBean */
    public static final String MANAGEMENT_TYPE = "management";

    /** 用于注册监控用途的 MBean */
    public static final String MONITOR_TYPE = "monitor";

    /** 用于注册其它用途的 MBean */
    public static final String OTHER_TYPE = "other";

    /** 用于注册物理节点相关的 MBean */
    public static final String TARGET_SERVER_TYPE = "server";

    /** 用于注册服务节点相关的 MBean */
    public static final String TARGET_GROUP_TYPE = "group";

    /**
     * This domain, with its ':' separator, begins every name built here.
     */
    private static final String DOMAIN = "cap:";

    public static ObjectName buildObjectName(String type, String mbeanName)
        throws ManagementRuntimeException {
        return buildObjectName(type, null, null, mbeanName, false);
    }

    public static ObjectName buildObjectName(String type, String mbeanName,
        boolean withWildcard) throws ManagementRuntimeException {
        return buildObjectName(type, null, null, mbeanName, withWildcard);
    }

    public static ObjectName buildObjectName(String type, String appName,
        String mbeanName) throws ManagementRuntimeException {
        return buildObjectName(type, appName, null, mbeanName, false);
    }

    public static ObjectName buildObjectName(String type, String appName,
        String mbeanName, boolean withWildcard)
        throws ManagementRuntimeException {
        return buildObjectName(type, appName, null, mbeanName, withWildcard);
    }

    /**
     * Delegates with no target type or target name and no wildcard.
     */
    public static ObjectName buildObjectName(String type, String appName,
        String contributionName, String mbeanName)
        throws ManagementRuntimeException {
        return buildObjectName(type, null, null, appName, contributionName,
            mbeanName);
    }

    public static ObjectName buildObjectName(String type, String appName,
        String contributionName, String mbeanName, boolean withWildcard)
        throws ManagementRuntimeException {
        return buildObjectName(type, null, null, appName, contributionName,
            mbeanName, withWildcard);
    }

    /**
     * Values are appended unquoted, so a ',', '=' or ':' in any part makes the string malformed,
     * and a '*' makes it a pattern. A malformed string is reported as ManagementRuntimeException
     * carrying the built string.
     */
    public static ObjectName buildObjectName(String type, String targetType,
        String targetName, String appName, String contributionName,
        String mbeanName) throws ManagementRuntimeException {
        String objectName = buildObjectNameString(type, targetType, targetName,
            appName, contributionName, mbeanName, false);
        try {
            return ObjectName.getInstance(objectName);
        } catch (MalformedObjectNameException e) {
            throw new ManagementRuntimeException(
                "[BeanName={0}] form is wrong!",
                new String[] { objectName }, e);
        }
    }

    /**
     * Same as the six-argument form, with withWildcard passed through.
     */
    public static ObjectName buildObjectName(String type, String targetType,
        String targetName, String appName, String contributionName,
        String mbeanName, boolean withWildcard)
        throws ManagementRuntimeException {
        String objectName = buildObjectNameString(type, targetType, targetName,
            appName, contributionName, mbeanName, withWildcard);
        try {
            return ObjectName.getInstance(objectName);
        } catch (MalformedObjectNameException e) {
            throw new ManagementRuntimeException(
                "[BeanName={0}] form is wrong!",
                new String[] { objectName }, e);
        }
    }

    /**
     * Builds a string like
     * cap:type=value1,targetType=value2,targetName=value3,appName=value4
     * ,contributionName=value5,name=value6 with ",*" appended if parameter
     * withWildcard is true. Empty optional parts are left out.
     */
    private static String buildObjectNameString(String type,
        String targetType, String targetName, String appName,
        String contributionName, String mbeanName, boolean withWildcard) {
        // Example: type " Management ", appName "app", mbeanName null and no wildcard give
        // "cap:type=management,appName=app,name=noNameMBean".
        StringBuffer buf = new StringBuffer(DOMAIN);

        // A null or blank type becomes "other". Type and targetType are lower-cased; all other
        // values are only trimmed.
        if (type == null || type.trim().length() == 0) {
            type = OTHER_TYPE;
        }
        buf.append("type").append("=").append(type.trim().toLowerCase());
        // targetName is read only when targetType is non-blank, and in that case it must be
        // non-null.
        if ((targetType != null) && (targetType.trim().length() != 0)) {
            buf.append(",targetType").append("=")
                .append(targetType.trim().toLowerCase());

            buf.append(",targetName").append("=").append(targetName.trim());
        }
        if (appName != null && appName.trim().length() != 0) {
            buf.append(",appName").append("=").append(appName.trim());
        }
        if (contributionName != null && contributionName.trim().length() != 0) {
            buf.append(",contributionName").append("=")
                .append(contributionName.trim());
        }

        // A blank name still yields a valid ObjectName, so every unnamed MBean of the same type
        // and app maps to the same "noNameMBean" name.
        if (mbeanName == null || mbeanName.trim().length() == 0) {
            mbeanName = "noNameMBean";
        }

        buf.append(",name").append("=").append(mbeanName.trim());
        // ",*" turns the name into a property-list pattern that also matches names with extra
        // keys. Such a name can be used in queries but cannot be registered.
        if (withWildcard) {
            buf.append(",*");
        }
        return buf.toString();
    }

    /**
     * Finds one of objectNames based on given objectName from the MBeanServer
     * connection. It uses {@linkplain
     * javax.management.MBeanServerConnection#queryNames( ObjectName, QueryExp)}.
     * 
     * @return : null, if no objectName found.
     */
    public static ObjectName findObjectName(MBeanServerConnection conn,
        ObjectName objectName) throws Exception {
        Set names = null;

        try {
            names = conn.queryNames(objectName, null);
        } catch (Exception e) {
            throw e;
        }

        ObjectName name = null;
        for (Iterator it = names.iterator(); it.hasNext();) {
            // required name was found, so break to not to iterate over rest.
            name = (ObjectName) it.next();
            break;
        }
        return name;
    }

    /**
     * Finds all of objectNames based on given objectName from the MBeanServer
     * connection. It uses {@linkplain
     * javax.management.MBeanServerConnection#queryNames( ObjectName, QueryExp)}.
     * 
     * @return : an Arrays of ObjectName of objectNames match.
     */
    public static ObjectName[] findObjectNames(MBeanServerConnection conn,
        ObjectName objectName) throws Exception {
        Set names = null;

        try {
            names = conn.queryNames(objectName, null);
            // The array is sized from the result set, so no match gives an empty array rather than
            // null.
            ObjectName[] retNames = new ObjectName[names.size()];
            int i = 0;
            for (Iterator it = names.iterator(); it.hasNext(); i++) {
                retNames[i] = (ObjectName) it.next();
            }
            return retNames;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Finds one of objectNames based on matching pattern of objectName. This is
     * a useful utility method when jmxname/object-name is of<br>
     * the form:
     * (org.glassfish.loader:name=WebModuleXspace_Y,J2EEApplication=null,J2EEServer
     * =server) <br>
     * a matching object name for the above input would be one of <br>
     * (org.glassfish.loader:name=WebModuleXspace_Y,J2EEApplication=MyApp,J2EEServer
     * =server)<br>
     * (org.glassfish.loader:name=WebModuleXspace_Y,p1=val1,J2EEApplication=MyApp
     * ,p2=val2,J2EEServer=server)<br>
     * (org.glassfish.loader:name=WebModuleXspace_Y,p1=val1,p2=val2,templateloader
     * =logicalname, J2EEApplication=MyApp,J2EEServer=server)<br>
     * 
     * @return : null, if no objectName found.
     */
    public static ObjectName findObjectName(MBeanServer mbeanServer,
        ObjectName objectName) throws Exception {
        // Same lookup as the connection form, run against the given MBeanServer. With several
        // matches, which one is returned is not fixed.
        Set names = null;

        try {
            names = mbeanServer.queryNames(objectName, null);
        } catch (Exception e) {
            throw e;
        }

        ObjectName name = null;
        for (Iterator it = names.iterator(); it.hasNext();) {
            // required name was found, so break to not to iterate over rest.
            name = (ObjectName) it.next();
            break;
        }
        return name;
    }
}
