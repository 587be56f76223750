/*
 * Builds the passive reply for each kind of incoming message or event as an XML string. Each reply
 * swaps the incoming sender and receiver, stamps the time in seconds, and serializes the reply
 * through a MessageUtil method that matches its type. Text input is routed by content: a face is
 * echoed, "?" gives a help menu, "1" and "2" give single-article news, and anything else gets a
 * fallback line. A menu click is routed by its event key. Subscribe and QR-code events send a
 * fixed greeting, and voice input returns its recognition text. The other handlers return null.
 * getTextMessage is the shared builder for plain text replies.
 */
package com.ixvavia.platform.component.weixin.api;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.weixin.message.passive.Article;
import com.ixvavia.platform.component.weixin.message.passive.Image;
import com.ixvavia.platform.component.weixin.message.passive.NewsMessage;
import com.ixvavia.platform.component.weixin.message.request.BaseEventMessage;
import com.ixvavia.platform.component.weixin.message.request.ImageMessage;
import com.ixvavia.platform.component.weixin.message.request.LinkMessage;
import com.ixvavia.platform.component.weixin.message.request.LocationEventMessage;
import com.ixvavia.platform.component.weixin.message.request.LocationMessage;
import com.ixvavia.platform.component.weixin.message.request.MenuEventMessage;
import com.ixvavia.platform.component.weixin.message.request.TextMessage;
import com.ixvavia.platform.component.weixin.message.request.TwoCodeMessage;
import com.ixvavia.platform.component.weixin.message.request.VideoMessage;
import com.ixvavia.platform.component.weixin.message.request.VoiceMessage;
import com.ixvavia.platform.component.weixin.service.ReceiveService;
import com.ixvavia.platform.component.weixin.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Activate
public class ReceiveServiceImpl implements ReceiveService {
	@Override
	public String clisubEventProcess(BaseEventMessage baseevent) {
		// Returning null here, and in the other empty handlers, means no reply XML is built for
		// that kind of message.
		return null;
	}
	@Override
	public String imageMessageProcess(ImageMessage image) {
		Image outImg = new Image();
		// The incoming media id is reused, so the user gets their own image back.
		outImg.setMediaId(image.getMediaId());
		// The name is fully qualified because the imported request ImageMessage has the same
		// simple name.
		com.ixvavia.platform.component.weixin.message.passive.ImageMessage im = new com.ixvavia.platform.component.weixin.message.passive.ImageMessage();
		im.setImage(outImg);
		// The reply goes to whoever sent the message, and the account that received it becomes the
		// sender.
		im.setToUserName(image.getFromUserName());
		im.setFromUserName(image.getToUserName());
		// CreateTime is in seconds since the epoch.
		im.setCreateTime(new Date().getTime() / 1000);
		im.setMsgType("image");
		return MessageUtil.imageMessageToXml(im);
	}
	@Override
	public String linkMessageProcess(LinkMessage link) {
		return null;
	}

	@Override
	public String locationEventProcess(LocationEventMessage locationevent) {
		return null;
	}

	@Override
	public String locationMessageProcess(LocationMessage location) {
		return null;
	}
	@Override
	public String menuEventProcess(MenuEventMessage menuevent) {
		String EventKey = menuevent.getEventKey();
		String respXml = null;
		// Calling equals on the literal keeps a null event key safe; any unmatched key falls
		// through and returns null.
		if ("oschina".equals(EventKey)) {
			Article article = new Article();
			article.setTitle("开源中国");
			article.setDescription("开源中国社区成立于2008年8月，是目前中国最大的开源技术社区。\n\n开源中国的目的是为中国的IT技术人员提供一个全面的、快捷更新的用来检索开源软件以及交流开源经验的平台。\n\n经过不断的改进,目前开源中国社区已经形成了由开源软件库、代码分享、资讯、讨论区和博客等几大频道内容。");
			article.setPicUrl("");
			article.setUrl("http://m.oschina.net");
			List<Article> articleList = new ArrayList<Article>();
			articleList.add(article);
			NewsMessage newsMessage = new NewsMessage();
			newsMessage.setToUserName(menuevent.getFromUserName());
			newsMessage.setFromUserName(menuevent.getToUserName());
			// Integer division drops the milliseconds, so 5,250 ms becomes 5 s.
			newsMessage.setCreateTime(new Date().getTime() / 1000);
			newsMessage.setMsgType("news");
			// The count is taken from the list so that it matches the single article added above.
			newsMessage.setArticleCount(articleList.size());
			newsMessage.setArticles(articleList);
			respXml = MessageUtil.newsMessageToXml(newsMessage);
		} else if ("iteye".equals(EventKey)) {
			String content = "ITeye即创办于2003年9月的JavaEye,从最初的以讨论Java技术为主的技术论坛，已经逐渐发展成为涵盖整个软件开发领域的综合性网站。\n\nhttp://www.iteye.com";
			// The event's receiver is passed first, so getTextMessage addresses the reply to the
			// event's sender.
			respXml = getTextMessage(menuevent.getToUserName(),menuevent.getFromUserName(),content);
		}
		return respXml;
	}

	@Override
	public String menuUrlEventProcess(MenuEventMessage menuevent) {
		return null;
	}

	@Override
	public String scanEventProcess(TwoCodeMessage twocode) {
		return null;
	}

	@Override
	public String subscriptionEventProcess(BaseEventMessage baseevent) {
		// This greeting is the same text that twocodeEventProcess sends.
		String content="Nordwell/微笑：你好，谢谢你的关注！俺想你了";
		return getTextMessage(baseevent.getToUserName(),baseevent.getFromUserName(),content);
	}

	@Override
	public String textMessageProcess(TextMessage text) {
		String toUserName=text.getToUserName();
		String fromUserName=text.getFromUserName();
		// The name is fully qualified to tell this passive TextMessage apart from the imported
		// request TextMessage.
		com.ixvavia.platform.component.weixin.message.passive.TextMessage textMessage=new com.ixvavia.platform.component.weixin.message.passive.TextMessage();
		textMessage.setToUserName(fromUserName);
		textMessage.setFromUserName(toUserName);
		textMessage.setCreateTime(new Date().getTime() / 1000);
		textMessage.setMsgType("text");
		textMessage.setFuncFlag(0);
		
		String respContent = null;
		String content = text.getContent();
		// When MessageUtil.isQqFace accepts the content, it is echoed back unchanged before any
		// menu routing.
		if(MessageUtil.isQqFace(content)){
			respContent = content;
		}else{
			// Both the full-width and the ASCII question mark open the help menu.
			if ("？".equals(content) || "?".equals(content)) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("您好，我是星河软件，请回复数字选择服务：").append("\n\n");
				buffer.append("1  星河简介").append("\n");
				buffer.append("2  产品家族").append("\n");
				buffer.append("回复“?”显示此帮助菜单");
				respContent = buffer.toString();
			} else if ("1".equals(content)) {
				NewsMessage newsMessage = new NewsMessage();
				newsMessage.setToUserName(fromUserName);
				newsMessage.setFromUserName(toUserName);
				newsMessage.setCreateTime(new Date().getTime() / 1000);
				newsMessage.setMsgType("news");
				newsMessage.setFuncFlag(0);

				List<Article> articleList = new ArrayList<Article>();
				Article article1 = new Article();
				article1.setTitle("星河中国领先的基础软件提供商-->点击进入官网");
				article1.setDescription("星河信息技术股份有限公司（Nordwell）是中国领先的基础软件产品与解决方案提供商，长期致力于与客户及合作伙伴紧密合作，采用平台化方式建设IT基础设施，支撑中国企业的业务创新与发展");
				article1.setPicUrl("http://www.nordwell.example/images/banner230x180_4.jpg");
				article1.setUrl("http://www.nordwell.example/");

				articleList.add(article1);
				newsMessage.setArticleCount(articleList.size());
				newsMessage.setArticles(articleList);
				// The early return sends news XML, so the text reply built above is dropped for
				// inputs "1" and "2".
				return MessageUtil.newsMessageToXml(newsMessage);
			} else if ("2".equals(content)) {
				NewsMessage newsMessage = new NewsMessage();
				newsMessage.setToUserName(fromUserName);
				newsMessage.setFromUserName(toUserName);
				newsMessage.setCreateTime(new Date().getTime() / 1000);
				newsMessage.setMsgType("news");
				newsMessage.setFuncFlag(0);

				List<Article> articleList = new ArrayList<Article>();
				Article article1 = new Article();
				article1.setTitle("星河软件产品家族");
				article1.setDescription("星河不断丰富软件产品家族，加快平台战略布局");
				article1.setPicUrl("http://nordwellrobot.example/images/3.jpg");
				article1.setUrl("http://nordwellrobot.example/images/3.jpg");
				
				articleList.add(article1);
				newsMessage.setArticleCount(articleList.size());
				newsMessage.setArticles(articleList);
				return MessageUtil.newsMessageToXml(newsMessage);
			} else {
				// Any text that is not a face, "?", "1" or "2" gets this fixed prompt pointing to
				// the help menu.
				respContent = "Nordwell/微笑：您发送的是文本消息！回复“?”显示星河软件菜单";
			}
		}
		// Reached only from the face echo, the help menu and the fallback branch; the news
		// branches have already returned.
		textMessage.setContent(respContent);
		return MessageUtil.textMessageToXml(textMessage);
	}
		
	@Override
	public String twocodeEventProcess(TwoCodeMessage twocode) {
		String content="Nordwell/微笑：你好，谢谢你的关注！俺想你了";
		return getTextMessage(twocode.getToUserName(),twocode.getFromUserName(),content);
	}

	@Override
	public String videoMessageProcess(VideoMessage video) {
		return null;
	}

	@Override
	public String voiceMessageProcess(VoiceMessage voice) {
		// The recognition text is sent back as is in a plain text reply.
		String content = voice.getRecognition();
		return getTextMessage(voice.getToUserName(),voice.getFromUserName(),content);
	}
	/**
	 * 获取组合消息（Text）
	 * @param toUser  收到消息的接收方标识（回复时作为发送方）
	 * @param fromUser 收到消息的发送方标识（回复时作为接收方）
	 * @param content 消息内容
	 * @return 文本消息XML
	 */
	public static String getTextMessage(String toUser,String fromUser,String content)
	{
		// The reply's To is fromUser and its From is toUser, e.g. a call with (A, B) sends from A
		// to B.
		com.ixvavia.platform.component.weixin.message.passive.TextMessage textMessage = new com.ixvavia.platform.component.weixin.message.passive.TextMessage();
		textMessage.setToUserName(fromUser);
		textMessage.setFromUserName(toUser);
		textMessage.setCreateTime(new Date().getTime() / 1000);
		textMessage.setMsgType("text");
		textMessage.setFuncFlag(0);
		textMessage.setContent(content);
		return MessageUtil.textMessageToXml(textMessage);		
	}
}
