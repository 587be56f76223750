package com.ixvavia.platform.component.common;

import java.util.HashMap;

/**用于存放平台运行过程中的配置信息等运行环境信息.<br>
 * 无线程安全性保证，因此使用时要外部进行同步控制.<br>
 * 
 */
public class Environment extends HashMap<String,Object>{
	/**
	 * Fixed serialVersionUID keeps serialized maps readable across recompiles while the class adds
	 * no fields. This is a plain HashMap with no locking, so shared instances need external
	 * synchronization. The CURRENT_* keys are short names without the com.ixvavia.platform
	 * prefix that the other keys carry.
	 */
	private static final long serialVersionUID = 1L;

	/**日志名称*/
	public static final String PLATFORM_LOGGER_NAME = "com.ixvavia.platform.logger.name";
	
	/**日志级别*/
	public static final String PLATFORM_LOGGER_LEVEL = "com.ixvavia.platform.logger.level";
	
	/**日志根目录*/
	public static final String PLATFORM_LOGGER_STOREPATH = "com.ixvavia.platform.logger.storepath";
	
	/**服务容器类型*/
	public static final String PLATFORM_SERVER_TYPE = "com.ixvavia.platform.server.type";
	
	/**服务容器运行目录*/
	public static final String PLATFORM_SERVER_HOME = "com.ixvavia.platform.server.home";
	
	/**服务容器版本号*/
	public static final String PLATFORM_SERVER_VERSION = "com.ixvavia.platform.server.version";
	
	/**JNDI端口号*/
	public static final String PLATFORM_SERVER_JNDI_PORT = "com.ixvavia.platform.server.jndiport";

	/**HTTP端口号*/
	public static final String PLATFORM_SERVER_HTTP_PORT = "com.ixvavia.platform.server.httpport";

	/**管理端口号*/
	public static final String PLATFORM_SERVER_ADMIN_PORT = "com.ixvavia.platform.server.adminport";
	
	/**本机IP*/
	public static final String PLATFORM_SERVER_LOCAL_IP = "com.ixvavia.platform.server.localip";
	
	/**JMX管理用户名*/
	public static final String PLATFORM_SERVER_JMX_USERNAME = "com.ixvavia.platform.server.jmx.username";
	
	/**JMX管理密码*/
	public static final String PLATFORM_SERVER_JMX_PASSWORD = "com.ixvavia.platform.server.jmx.password";
	
	/**平台组名称*/
	public static final String PLATFORM_SERVER_GROUPNAME = "com.ixvavia.platform.server.groupname";
	
	/**平台容器启动方式*/
	public static final String PLATFORM_SERVER_STARTUP_MODE = "com.ixvavia.platform.server.startupmode";
	
	/**平台运行根目录*/
	public static final String PLATFORM_HOME = "com.ixvavia.platform.home";

	/**平台运行实例名称*/
	public static final String PLATFORM_APP_NAME = "com.ixvavia.platform.appname";
	
	/**平台运行语言环境*/
	public static final String PLATFORM_DEFAULT_LOCALE = "com.ixvavia.platform.locale";
	
	/**平台版本信息*/
	public static final String PLATFORM_VERSION = "com.ixvavia.platform.version";
	
	/**仓库扫描包前戳*/
	public static final String REPOSITORY_CLASS_PREFIXES = "repository.class.prefixs";
	
	/**spring配置列表*/
	public static final String PLATFORM_SPRING_CONFIG = "com.ixvavia.platform.spring.config";
	
	/**i18n配置文件列表*/
	public static final String PLATFORM_I18N_CONFIG = "com.ixvavia.platform.i18n.config";
	
	/**配置文件列表*/
	public static final String PLATFORM_PROPERTIES_CONFIG = "com.ixvavia.platform.properties.config";
	
	/**当前请求ID*/
	public static final String CURRENT_REQUESTID = "requestId";
	
	/**当前客户端IP*/
	public static final String CURRENT_CLIENTIP = "clientIP";
	
	/**当前用户名*/
	public static final String CURRENT_USERNAME = "userName";
}
