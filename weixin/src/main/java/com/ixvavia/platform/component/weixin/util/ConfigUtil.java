/*
 * Reads WeChat settings from the shared PropertyResourceConfigurer instance.
 * getWeixinConfiguration copies six keys into a new ConfigBean, and getErrorCodeValue looks up a
 * message by using the error code itself as the property name.
 */
package com.ixvavia.platform.component.weixin.util;

import com.ixvavia.platform.component.common.config.PropertyResourceConfigurer;
import com.ixvavia.platform.component.weixin.message.pojo.ConfigBean;

/**
 * @function: 微信配置信息读取
 */
public class ConfigUtil {
    
    /**
     * These constants are property names, not values; the settings come from whatever properties
     * PropertyResourceConfigurer has loaded.
     */
    public static final String WEIXIN_RECEIVER = "com.ixvavia.platform.component.weixin.reciver";
    public static final String WEIXIN_SENDER = "com.ixvavia.platform.component.weixin.sender";
    public static final String WEIXIN_ACCOUNT = "com.ixvavia.platform.component.weixin.account";
    public static final String WEIXIN_APPID = "com.ixvavia.platform.component.weixin.appid";
    public static final String WEIXIN_MTOKEN = "com.ixvavia.platform.component.weixin.mtoken";
    public static final String WEIXIN_SECRET = "com.ixvavia.platform.component.weixin.secret";
    /** Replaces the WeChat API hosts written in the code, e.g. http://127.0.0.1:8080 (CommonUtil.resolveUrl). */
    public static final String WEIXIN_APIBASE = "com.ixvavia.platform.component.weixin.apibase";

    /**
     * 微信配置信息
     */
    public static ConfigBean getWeixinConfiguration(){
    	// A new bean is built on each call and nothing is cached here. WEIXIN_APIBASE is not among
    	// the keys copied into it.
    	ConfigBean cb = new ConfigBean();
    	cb.setReceiver(PropertyResourceConfigurer.getInstance().getProperty(WEIXIN_RECEIVER));
    	cb.setSender(PropertyResourceConfigurer.getInstance().getProperty(WEIXIN_SENDER));
    	cb.setAccount(PropertyResourceConfigurer.getInstance().getProperty(WEIXIN_ACCOUNT));
    	cb.setAppid(PropertyResourceConfigurer.getInstance().getProperty(WEIXIN_APPID));
    	cb.setMtoken(PropertyResourceConfigurer.getInstance().getProperty(WEIXIN_MTOKEN));
    	cb.setSecret(PropertyResourceConfigurer.getInstance().getProperty(WEIXIN_SECRET));
    	return cb;
    }

    /**
     * 错误码对应错误信息
     */
    public static String getErrorCodeValue(String errorcode){
    	// The code is the whole lookup key, so "40001" is looked up as the property named 40001. A
    	// null or empty code skips the lookup and gets the fixed message below.
    	if(errorcode !=null && !"".equals(errorcode)){
    		return PropertyResourceConfigurer.getInstance().getProperty(errorcode);
    	} else {
    		return "请求没有返回错误码...";
    	}
    }
}
