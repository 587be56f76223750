/*
 * Wraps the platform's user-group HTTP endpoints for a public account: it lists all groups, finds
 * the group of one user, creates a group, renames a group and moves a user to another group. Every
 * method asks CommonUtil for an access token, puts it into a URL template, sends the request
 * through CommonUtil.httpsRequest and reads the JSON reply. The query and create methods return
 * null when the reply is null or cannot be read, and log the errcode. The rename and move methods
 * return true only when errcode is 0. No state is kept between calls apart from the logger and the
 * URL constants.
 */
package com.ixvavia.platform.component.weixin.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixvavia.platform.component.weixin.message.user.WeixinGroup;
import com.ixvavia.platform.component.weixin.util.CommonUtil;
import com.ixvavia.platform.component.weixin.util.ConfigUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信公众号用户分组相关接口 
 *
 */
public class GroupManagerApi {
	//http请求方式: GET https://api.weixin.qq.com/cgi-bin/groups/get?access_token=ACCESS_TOKEN
	private static final String GROUP_GET_ALL_URL = "https://api.weixin.qq.com/cgi-bin/groups/get?access_token=ACCESS_TOKEN";
	
	//http请求方式: POST https://api.weixin.qq.com/cgi-bin/groups/getid?access_token=ACCESS_TOKEN
	private static final String GROUP_GETID_URL = "https://api.weixin.qq.com/cgi-bin/groups/getid?access_token=ACCESS_TOKEN";
	
	//http请求方式: POST https://api.weixin.qq.com/cgi-bin/groups/create?access_token=ACCESS_TOKEN
	private static final String GROUP_CREATE_URL = "https://api.weixin.qq.com/cgi-bin/groups/create?access_token=ACCESS_TOKEN";
	
	//http请求方式: POST https://api.weixin.qq.com/cgi-bin/groups/update?access_token=ACCESS_TOKEN
	private static final String GROUP_UPDATE_URL = "https://api.weixin.qq.com/cgi-bin/groups/update?access_token=ACCESS_TOKEN";
	
	//http请求方式: POST https://api.weixin.qq.com/cgi-bin/groups/members/update?access_token=ACCESS_TOKEN
	private static final String GROUP_MOVE_URL = "https://api.weixin.qq.com/cgi-bin/groups/members/update?access_token=ACCESS_TOKEN";
	
	/**
	 * Shared by every static method; it is the only field besides the URL templates.
	 */
	private static final Logger logger = LoggerFactory.getLogger(GroupManagerApi.class);
	
	/**
	 * 查询所有分组
	 */
	public static List<WeixinGroup> getAllGroups() {
		String access_token = CommonUtil.getToken().getAccessToken();
		List<WeixinGroup> wxGroupList = null;
		// String.replace returns a new string, so the shared template keeps its ACCESS_TOKEN
		// placeholder for the next call.
		String requestUrl = GROUP_GET_ALL_URL.replace("ACCESS_TOKEN", access_token);
		// A null reply skips parsing, and the method returns null just as it does after a parse
		// failure.
		JSONObject jsonObject = CommonUtil.httpsRequest(requestUrl, "GET", null);
		//{"groups":[{"id":0,"name":"未分组","count":2},{"id":1,"name":"黑名单","count":0},{"id":2,"name":"星标组","count":0}]}
		if (jsonObject != null) {
			try {
				// The text of the groups array is bound to a list of WeixinGroup objects; a
				// JSONException thrown here sends control to the error branch.
				wxGroupList = JSONArray.parseArray(jsonObject.getString("groups"), WeixinGroup.class);
			} catch (JSONException e) {
				wxGroupList = null;
				//如果为errcode，表示调用接口失败
				int errorCode = jsonObject.getIntValue("errcode");
				// The numeric code is turned into a string key for ConfigUtil.getErrorCodeValue,
				// and both the code and the text it returns are logged.
				String errmsg = ConfigUtil.getErrorCodeValue(String.valueOf(errorCode));
				logger.error("查询分组失败 errcode:{} errmsg:{}", errorCode, errmsg);
			}
		}
		return wxGroupList;
	}
	
	/**
	 * 查询用户所在分组
	 * @param openId 用户openId
	 */
	public static WeixinGroup getGroupByOpenId(String openId) {
		WeixinGroup wxGroup = null;
		String access_token = CommonUtil.getToken().getAccessToken();
		String requestUrl = GROUP_GETID_URL.replace("ACCESS_TOKEN", access_token);
		String jsonData = "{\"openid\": \"%s\"}";
		// The openId is put into the body template, so "o1" gives {"openid": "o1"}.
		JSONObject jsonObject = CommonUtil.httpsRequest(requestUrl, "POST", String.format(jsonData, openId));
		//{"groupid":104}
		if (jsonObject != null) {
			try {
				wxGroup = new WeixinGroup();
				wxGroup.setId(jsonObject.getInteger("groupid"));
			} catch (JSONException | NullPointerException e) {
				// The group object was already assigned before setId failed, so without this reset
				// a half-filled group would be returned.
				wxGroup = null;
				//如果为errcode，表示调用接口失败
				int errorCode = jsonObject.getIntValue("errcode");
				String errmsg = ConfigUtil.getErrorCodeValue(String.valueOf(errorCode));
				logger.error("创建分组失败 errcode:{} errmsg:{}", errorCode, errmsg);
			}
		}
		return wxGroup;
	}
	
	/**
	 * 创建分组
	 * @param groupName 分组名字
	 */
	public static WeixinGroup createGroup(String groupName) {
		WeixinGroup wxGroup = null;
		String access_token = CommonUtil.getToken().getAccessToken();
		String requestUrl = GROUP_CREATE_URL.replace("ACCESS_TOKEN", access_token);
		String jsonData = "{\"group\": {\"name\": \"%s\"}}";
		JSONObject jsonObject = CommonUtil.httpsRequest(requestUrl, "POST", String.format(jsonData, groupName));
		//{"group":{"id":105,"name":"新建分组"}}
		if (jsonObject != null) {
			try {
				wxGroup = new WeixinGroup();
				// If the reply has no group object, getJSONObject yields null and the chained call
				// throws NullPointerException; the catch turns this into a null result and an
				// error log.
				wxGroup.setId(jsonObject.getJSONObject("group").getIntValue("id"));
				wxGroup.setName(jsonObject.getJSONObject("group").getString("name"));
			} catch (JSONException | NullPointerException e) {
				wxGroup = null;
				// 如果为errcode，表示调用接口失败
				int errorCode = jsonObject.getIntValue("errcode");
				String errmsg = ConfigUtil.getErrorCodeValue(String.valueOf(errorCode));
				logger.error("创建分组失败 errcode:{} errmsg:{}", errorCode, errmsg);
			}
		}
		return wxGroup;
	}
	
	/**
	 * 更改分组名称
	 * @param groupid 分组id，由微信分配
	 * @param groupName 分组名字
	 */
	public static boolean updateGroupName(int groupid, String groupName) {
		boolean result = false;
		String access_token = CommonUtil.getToken().getAccessToken();
		String requestUrl = GROUP_UPDATE_URL.replace("ACCESS_TOKEN", access_token);
		String jsonData = "{\"group\": {\"id\": %d, \"name\": \"%s\"}}";
		// For groupid 105 and name "A", the body is {"group": {"id": 105, "name": "A"}}.
		JSONObject jsonObject = CommonUtil.httpsRequest(requestUrl, "POST", String.format(jsonData, groupid, groupName));
		if (jsonObject != null) {
			// {"errcode":0,"errmsg":"ok"}
			int errorCode = jsonObject.getIntValue("errcode");
			String errmsg = ConfigUtil.getErrorCodeValue(String.valueOf(errorCode));
			if (errorCode == 0) {
				result = true;
				logger.info("修改分组名称成功 errcode:{} errmsg:{}", errorCode, errmsg);
			} else {
				logger.error("修改分组名称失败 errcode:{} errmsg:{}", errorCode, errmsg);
			}
		}
		return result;
	}
	
	/**
	 * 移动用户分组
	 * @param openId 用户的openID
	 * @param groupId 分组ID
	 */
	public static boolean updateMemberGroup(String openId, int groupId) {
		boolean result = false;
		String access_token = CommonUtil.getToken().getAccessToken();
		String requestUrl = GROUP_MOVE_URL.replace("ACCESS_TOKEN", access_token);
		String jsonData = "{\"openid\": \"%s\",\"to_groupid\": %d}";
		// For openId "o1" and groupId 2, the body is {"openid": "o1","to_groupid": 2}.
		JSONObject jsonObject = CommonUtil.httpsRequest(requestUrl, "POST", String.format(jsonData, openId, groupId));
		if (jsonObject != null) {
			// {"errcode":0,"errmsg":"ok"}
			int errorCode = jsonObject.getIntValue("errcode");
			String errmsg = ConfigUtil.getErrorCodeValue(String.valueOf(errorCode));
			// Only errcode 0 sets true; a null reply or any other code leaves the result false.
			if (errorCode == 0) {
				result = true;
				logger.info("移动用户分组成功 errcode:{} errmsg:{}", errorCode, errmsg);
			} else {
				logger.error("移动用户分组失败 errcode:{} errmsg:{}", errorCode, errmsg);
			}
		}
		return result;
	}
}
