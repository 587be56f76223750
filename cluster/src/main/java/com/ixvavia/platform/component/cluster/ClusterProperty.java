/*
 * Describes how a cluster target is replicated: its target and cluster names, whether it is
 * clustered, and a cache mode, with string constants for the mode values.
 */
package com.ixvavia.platform.component.cluster;

import java.io.Serializable;

public interface ClusterProperty extends Serializable {
	public static final String NONE = "none";
	public static final String LOCAL = "LOCAL";
	public static final String INVALIDATION_SYNC = "INVALIDATION_SYNC";
	public static final String REPL_SYNC = "REPL_SYNC";
	public static final String INVALIDATION_ASYNC = "INVALIDATION_ASYNC";
	public static final String REPL_ASYNC = "REPL_ASYNC";
	
	public String getTargetName();

	public String getClusterName();
	
	public Boolean getClustered();
	
	public String getCacheMode();
}
