package com.ixvavia.platform.component.weixin.api;

import com.ixvavia.platform.component.weixin.message.customer.CustomerMessage;
import com.ixvavia.platform.component.weixin.message.passive.Article;
import com.ixvavia.platform.component.weixin.message.passive.Music;
import com.ixvavia.platform.component.weixin.service.AdvancedService;
import com.ixvavia.platform.component.weixin.service.SendCustomMessageService;

import java.util.List;

/**
 * Every method builds a JSON body with CustomerMessage, posts it through
 * AdvancedService.sendCustomMessage and returns that boolean unchanged.
 */
public class SendCustomMessageImpl implements SendCustomMessageService {
	/**
	 * 发送图片客服消息
	 * @param openId 消息接受方的ID
	 * @param mediaId 图片消息ID
	 * @return boolean
	 */
	@Override
	public boolean sendImageCustomMessage(String openId, String mediaId) {
		// openId and mediaId go into the body exactly as given; this class checks neither.
		String imgJsonMsg = CustomerMessage.makeImageCustomMessage(openId, mediaId);
		return AdvancedService.sendCustomMessage(imgJsonMsg);
	}
	
	/**
	 * 发送音乐客服消息
	 * @param openId 消息接受方的ID
	 * @param music 音乐消息对象
	 * @return boolean
	 */
	@Override
	public boolean sendMusicCustomMessage(String openId, Music music) {
		String musicJsonMsg = CustomerMessage.makeMusicCustomMessage(openId, music);
		return AdvancedService.sendCustomMessage(musicJsonMsg);
	}
	
	/**
	 * 发送图文客服消息
	 * @param openId 消息接受方的ID
	 * @param articleList 图文数组
	 * @return boolean
	 */
	@Override
	public boolean sendNewsCustomMessage(String openId, List<Article> articleList) {
		// The article list is passed as given; neither its size nor its contents are checked here.
		String newsJsonMsg = CustomerMessage.makeNewsCustomMessage(openId,
				articleList);
		return AdvancedService.sendCustomMessage(newsJsonMsg);
	}
	
	/**
	 * 发送文本客服消息
	 * @param openId 消息接受方的ID
	 * @param content 消息内容
	 * @return boolean
	 */
	@Override
	public boolean sendTextCustomMessage(String openId, String content) {
		String textJsonMsg = CustomerMessage.makeTextCustomMessage(openId, content);
		return AdvancedService.sendCustomMessage(textJsonMsg);
	}
	
	/**
	 * 发送视频客服消息
	 * @param openId 消息接受方的ID
	 * @param mediaId 视频媒体文件id，可以调用上传多媒体文件接口上传
	 * @param thumbMediaId 缩略图的媒体id，可以调用上传多媒体文件接口上传
	 * @return boolean
	 */
	@Override
	public boolean sendVideoCustomMessage(String openId, String mediaId,
			String thumbMediaId) {
		// Both media ids are passed on; the video needs its own thumbnail id.
		String videoJsonMsg = CustomerMessage.makeVideoCustomMessage(openId, mediaId, thumbMediaId);
		return AdvancedService.sendCustomMessage(videoJsonMsg);
	}
	
	/**
	 * 发送语音客服消息
	 * @param openId 消息接受方的ID
	 * @param mediaId 语音媒体文件id，可以调用上传多媒体文件接口上传
	 * @return boolean
	 */
	@Override
	public boolean sendVoiceCustomMessage(String openId, String mediaId) {
		String voiceJsonMsg = CustomerMessage.makeVoiceCustomMessage(openId, mediaId);
		return AdvancedService.sendCustomMessage(voiceJsonMsg);
	}
}
