/*
 * Derives clustering decisions from a ClusterProperty, the environment and ServerContext: whether
 * the application is clustered, which cache mode applies, and what cluster name to use.
 * getClusterName calls getCacheMode, which consults isClustered only when no cache mode is
 * configured, so an explicit mode overrides clustering detection. Generated cluster names combine
 * the group or server name, the application name and the target.
 */
package com.ixvavia.platform.component.cluster;

import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterHelper {

    private static Logger log = LoggerFactory
            .getLogger(ClusterHelper.class);

    /**
     * Reads the application name from the environment, falling back to "defaultApp" when the
     * property is unset.
     */
    public static String getCurrentAppName() {
        String appName = EnvironmentHolder.getProperty("com.ixvavia.platform.appname");
        return appName == null ? "defaultApp" : appName;
    }

    /**
     * Uses the explicit clustered flag if set; otherwise a configured cluster
     * name or a server group name means the application is clustered.
     */
    public static boolean isClustered(ClusterProperty clusterProperty) {
        try {
            Boolean isClustered =
                    (clusterProperty == null ? null : clusterProperty
                            .getClustered());
            String clusterName =
                    (clusterProperty == null ? null
                            : clusterProperty.getClusterName());

            // Priority is the explicit flag, then a non-blank cluster name, then a non-blank group
            // name; a null property leaves both values null, so only the group name decides.
            if (isClustered == null) {
                if (StringUtils.isNullOrBlank(clusterName)) {
                    return StringUtils.isNotNullAndBlank(ServerContext
                            .getInstance().getGroupName());
                } else {
                    return true;
                }
            } else
                return isClustered;
        } catch (Throwable e) {
            // Any Throwable raised while deciding is logged with the target name and the
            // application is treated as not clustered.
            log.warn(
                    new StringBuilder("[Target=")
                            .append(clusterProperty.getTargetName())
                            .append("] current Application in clustered error.")
                            .toString(), e);
            return false;
        }
    }

    /**
     * Needs a non-null config since it is read directly; a non-blank configured mode wins,
     * otherwise clustered configs get INVALIDATION_SYNC and the rest LOCAL.
     */
    public static String getCacheMode(ClusterProperty cacheConfig) {
        String cacheMode = cacheConfig.getCacheMode();

        if (StringUtils.isNotNullAndBlank(cacheMode)) {
            return cacheMode;
        }

        if (isClustered(cacheConfig)) {
            cacheMode = ClusterProperty.INVALIDATION_SYNC;
        } else {
            cacheMode = ClusterProperty.LOCAL;
        }
        return cacheMode;
    }

    /**
     * Returns null in LOCAL mode; otherwise the configured cluster name, or one
     * built from the group (or server) name, the application name and the target.
     */
    public static String getClusterName(ClusterProperty clusterConfig) {
        String targetName = clusterConfig.getTargetName();
        String cacheMode = getCacheMode(clusterConfig);
        String clusterName;
        if (!ClusterProperty.LOCAL.equals(cacheMode)) {
            clusterName = clusterConfig.getClusterName();
            // The literal "NULL" counts as no name, so a generated name replaces it.
            if (StringUtils.isNullOrBlank(clusterName)
                    || "NULL".equals(clusterName)) {

                String groupName = ServerContext.getInstance().getGroupName();
                if (StringUtils.isNotNullAndBlank(groupName)) {
                    // Joins group, application and target with colons, e.g. group g1, app shop,
                    // target cache gives g1:shop:cache.
                    clusterName =
                            StringUtils.concat(groupName, ":",
                                    getCurrentAppName(), ":", targetName);
                } else {
                    // Without a group name, the server name takes its place in the same three-part
                    // form.
                    clusterName =
                            StringUtils.concat(ServerContext.getInstance()
                                    .getServerName() +
                                    ":" + getCurrentAppName(), ":", targetName);
                }
            }
        } else
            clusterName=null;

        return clusterName;
    }

}
