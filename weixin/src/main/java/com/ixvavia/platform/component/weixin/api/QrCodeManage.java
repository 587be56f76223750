package com.ixvavia.platform.component.weixin.api;

import com.ixvavia.platform.component.weixin.message.pojo.WeixinQRCode;
import com.ixvavia.platform.component.weixin.service.AdvancedService;

/**
 * 微信二维码创建接口
 */
public class QrCodeManage {
	
	/**
	 * 临时二维码构造方法
	 * 获取临时二维码Ticket  返回实体类 WeixinQRCode
	 * 二维码有效时间以秒为单位。
	 * @param expireSeconds 二维码有效时间
	 * @param sceneId 业务编号
	 */
	public static WeixinQRCode createTemporaryQRCode(int expireSeconds, int sceneId) {
		// Pure delegation; expireSeconds is passed on in seconds without checking.
		return AdvancedService.createTemporaryQRCode(expireSeconds ,sceneId);
	}
	/**
	 * 永久二维码构造接口
	 * 获取永久二维码Ticket  返回二维码Ticket  字符串
	 * @param sceneId 业务编号
	 */
	public static String createPermanentQRCode(int sceneId) {
		// Only the ticket string comes back, unlike the temporary variant's WeixinQRCode.
		return AdvancedService.createPermanentQRCode(sceneId);
	} 
	
	/**
	 * 获取二维码图片接口
	 * 保存图片 返回二维码图片路径
	 * @param ticket 二维码ticket
	 * @param savePath 二维码存放路径
	 */
	public static String getQRCode(String ticket,String savePath) {
		// The path AdvancedService returns is handed back unchanged.
		return AdvancedService.getQRCode(ticket, savePath);
	}
}
