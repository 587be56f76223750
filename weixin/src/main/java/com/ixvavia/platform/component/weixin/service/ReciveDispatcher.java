/*
 * Turns one incoming WeChat HTTP callback into a call on a ReceiveService. dispatch parses the
 * request body into a flat map through MessageUtil.parseXml and reads the header fields that every
 * message shares. It then branches on MsgType and, for events, on the Event field. Each branch
 * copies the header fields and its own fields into a new request object and returns the handler's
 * String unchanged. An exception from parsing, number conversion or the handler is printed and
 * swallowed, and an unrecognised type or event falls through, so all these cases return null.
 */
package com.ixvavia.platform.component.weixin.service;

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
import com.ixvavia.platform.component.weixin.util.MessageUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ReciveDispatcher {
    /**
     * Returns the handler's reply, or null when nothing matched or a step threw, so a caller
     * cannot tell a failure from an unknown message. The dispatcher holds no fields, so one
     * instance can serve any number of requests.
     */
    public String dispatch(HttpServletRequest request,ReceiveService receive){
        // The try also covers the handler call, so an exception thrown inside a ReceiveService
        // method is caught here too. CreateTime is parsed for every message, so a missing or
        // non-numeric value throws NumberFormatException and the result is null.
        try {
            // xml请求解析
            Map<String, String> requestMap = MessageUtil.parseXml(request);
            
            // 发送方帐号（open_id）
            String fromUserName = requestMap.get("FromUserName");
            // 公众帐号
            String toUserName = requestMap.get("ToUserName");
            // 消息类型
            String msgType = requestMap.get("MsgType");
            // 消息创建时间
            long CreateTime=Long.parseLong(requestMap.get("CreateTime"));
            
            // A null MsgType throws NullPointerException at this test. For non-event messages
            // MsgId is parsed before the type is checked, so a missing MsgId returns null even for
            // a type that would have matched.
            if(!msgType.equals("event")){
                // 消息id
                long MsgId=Long.parseLong(requestMap.get("MsgId"));
                
                // 文本消息
                if (msgType.equals("text")) {
                    // 消息内容
                    TextMessage text=new TextMessage();
                    // Every branch first copies the same four header fields and MsgType; a new
                    // message type needs the same block before its own fields.
                    text.setToUserName(toUserName);
                    text.setFromUserName(fromUserName);
                    text.setCreateTime(CreateTime);
                    text.setMsgId(MsgId);
                    text.setMsgType(msgType);
                    // Content is copied exactly as read and is null if the XML had no Content
                    // element.
                    text.setContent(requestMap.get("Content"));
                    
                    // The handler's result is returned directly, so a null from the handler looks
                    // the same as the no-match null at the end of the method.
                    return receive.textMessageProcess(text);

                }
                // 图片消息
                else if (msgType.equals("image")) {
                    
                    ImageMessage image=new ImageMessage();
                    image.setToUserName(toUserName);
                    image.setFromUserName(fromUserName);
                    image.setCreateTime(CreateTime);
                    image.setMsgId(MsgId);
                    image.setMsgType(msgType);
                    
                    // 图片链接
                    image.setMediaId(requestMap.get("MediaId"));
                    // Image messages carry both a media id and a picture URL, and both are copied.
                    image.setPicUrl(requestMap.get("PicUrl"));
                    
                    return receive.imageMessageProcess(image);
                }
                // 链接消息
                else if (msgType.equals("link")) {
                    
                    LinkMessage link=new LinkMessage();
                    link.setToUserName(toUserName);
                    link.setFromUserName(fromUserName);
                    link.setCreateTime(CreateTime);
                    link.setMsgId(MsgId);
                    link.setMsgType(msgType);
                    
                    // 消息标题
                    link.setTitle(requestMap.get("Title"));
                    // 消息描述
                    link.setDescription(requestMap.get("Description"));
                    // 消息链接
                    link.setUrl(requestMap.get("Url"));
                    
                    return receive.linkMessageProcess(link);
                }
                // 地理位置消息
                else if (msgType.equals("location")) {
                    LocationMessage location=new LocationMessage();
                    location.setToUserName(toUserName);
                    location.setFromUserName(fromUserName);
                    location.setCreateTime(CreateTime);
                    location.setMsgId(MsgId);
                    location.setMsgType(msgType);
                    // 地理位置信息及坐标
                    location.setLabel(requestMap.get("Label"));
                    // Coordinates and scale stay as the raw strings from the XML; nothing is
                    // parsed here, so malformed values reach the handler unchanged.
                    location.setLocation_X(requestMap.get("Location_X"));
                    location.setLocation_Y(requestMap.get("Location_Y"));
                    // 地图缩放大小
                    location.setScale(requestMap.get("Scale"));
                    
                    return receive.locationMessageProcess(location);
                }
                // 音频消息
                else if (msgType.equals("voice")) {
                  
                    VoiceMessage voice=new VoiceMessage();
                    voice.setToUserName(toUserName);
                    voice.setFromUserName(fromUserName);
                    voice.setCreateTime(CreateTime);
                    voice.setMsgId(MsgId);
                    voice.setMsgType(msgType);
                    
                    // 语音格式
                    voice.setFormat(requestMap.get("Format"));
                    // 语音消息媒体id，可以调用多媒体文件下载接口拉取数据
                    voice.setMediaId(requestMap.get("MediaId"));
                    // 语音识别
                    voice.setRecognition(requestMap.get("Recognition"));
                 
                    // Format, MediaId and Recognition are copied whatever they contain; any that
                    // are absent arrive as null.
                    return receive.voiceMessageProcess(voice);
                }
                // 视频消息
                else if (msgType.equals("video")) {
                  
                    VideoMessage video=new VideoMessage();
                    video.setToUserName(toUserName);
                    video.setFromUserName(fromUserName);
                    video.setCreateTime(CreateTime);
                    video.setMsgId(MsgId);
                    video.setMsgType(msgType);
                    
                    // 视频消息媒体id，可以调用多媒体文件下载接口拉取数据
                    video.setMediaId(requestMap.get("MediaId"));
                    // 视频消息缩略图的媒体id，可以调用多媒体文件下载接口拉取数据
                    video.setThumbMediaId(requestMap.get("ThumbMediaId"));

                    // A non-event MsgType that matches none of the six branches leaves this chain
                    // without returning and reaches the null return at the end.
                    return receive.videoMessageProcess(video); 
                    
                }
            }
            // 事件
            else if(msgType.equals("event")){
                // 事件类型
                String eventType=requestMap.get("Event");
                
                // 订阅事件（含扫描带参数二维码关注）
                if(eventType.equals("subscribe")){
                    // A missing Event element makes eventType null, and the subscribe test then
                    // throws, giving null. EventKey and Ticket are read here only to choose the
                    // handler.
                    String EventKey=requestMap.get("EventKey");
                    String Ticket=requestMap.get("Ticket");
                    // The plain case needs EventKey to be present and empty and Ticket to be
                    // absent. EventKey "" with no Ticket goes to subscriptionEventProcess. A
                    // non-empty EventKey such as "abc" goes to twocodeEventProcess. A message with
                    // no EventKey element makes EventKey null, fails the equals test and also goes
                    // to twocodeEventProcess.
                    if("".equals(EventKey)&&Ticket==null){
                        BaseEventMessage baseevent=new BaseEventMessage();
                        baseevent.setToUserName(toUserName);
                        baseevent.setFromUserName(fromUserName);
                        baseevent.setCreateTime(CreateTime);
                        baseevent.setMsgType(msgType);
                        baseevent.setEvent(eventType);
                        
                        return receive.subscriptionEventProcess(baseevent);
                    }
                    // Reached by every subscribe that is not the plain case, including one with a
                    // Ticket and an empty EventKey.
                    TwoCodeMessage twocode = new TwoCodeMessage();
                    twocode.setToUserName(toUserName);
                    twocode.setFromUserName(fromUserName);
                    twocode.setCreateTime(CreateTime);
                    twocode.setMsgType(msgType);
                    twocode.setEvent(eventType);
                    twocode.setEventKey(requestMap.get("EventKey"));
                    twocode.setTicket(requestMap.get("Ticket"));
                    
                    return receive.twocodeEventProcess(twocode);
                }
                //取消订阅事件
                else if(eventType.equals("unsubscribe")){
                   
                    // Unsubscribe events go to clisubEventProcess with only the header fields and
                    // the event name.
                    BaseEventMessage baseevent=new BaseEventMessage();
                    baseevent.setToUserName(toUserName);
                    baseevent.setFromUserName(fromUserName);
                    baseevent.setCreateTime(CreateTime);
                    baseevent.setMsgType(msgType);
                    baseevent.setEvent(eventType);
                    
                    return receive.clisubEventProcess(baseevent);
                }
                //扫描带参数二维码
                else if(eventType.equals("SCAN")){
                    
                    // The event names are matched case-sensitively, lower case for subscribe and
                    // unsubscribe and upper case for the rest. SCAN builds the same TwoCodeMessage
                    // as a QR-code subscribe, but calls scanEventProcess, and Event is "SCAN"
                    // instead of "subscribe".
                    TwoCodeMessage twocode=new TwoCodeMessage();
                    twocode.setToUserName(toUserName);
                    twocode.setFromUserName(fromUserName);
                    twocode.setCreateTime(CreateTime);
                    twocode.setMsgType(msgType);
                    twocode.setEvent(eventType);
                    twocode.setEventKey(requestMap.get("EventKey"));
                    twocode.setTicket(requestMap.get("Ticket"));
                    
                    return receive.scanEventProcess(twocode);
                    
                }
                //上报地理位置
                else if(eventType.equals("LOCATION")){
                  
                    LocationEventMessage locationevent=new LocationEventMessage();
                    locationevent.setToUserName(toUserName);
                    locationevent.setFromUserName(fromUserName);
                    locationevent.setCreateTime(CreateTime);
                    locationevent.setMsgType(msgType);
                    locationevent.setEvent(eventType);
                    // Latitude, longitude and precision stay strings, as they do in location
                    // messages.
                    locationevent.setLatitude(requestMap.get("Latitude"));
                    locationevent.setLongitude(requestMap.get("Longitude"));
                    locationevent.setPrecision(requestMap.get("Precision"));
                  
                    return receive.locationEventProcess(locationevent);
                }
                //自定义菜单 点击事件
                else if(eventType.equals("CLICK")){
                    
                    // CLICK and VIEW build identical MenuEventMessage objects and differ only in
                    // the handler they call.
                    MenuEventMessage menuevent=new MenuEventMessage();
                    menuevent.setToUserName(toUserName);
                    menuevent.setFromUserName(fromUserName);
                    menuevent.setCreateTime(CreateTime);
                    menuevent.setMsgType(msgType);
                    menuevent.setEvent(eventType);
                    menuevent.setEventKey(requestMap.get("EventKey"));
                      
                    return receive.menuEventProcess(menuevent);
                }
                //自定义菜单 URL视图事件
                else if(eventType.equals("VIEW")){
                    // The VIEW branch is the last one; any other Event value leaves the chain and
                    // gets null.
                    MenuEventMessage menuevent=new MenuEventMessage();
                    menuevent.setToUserName(toUserName);
                    menuevent.setFromUserName(fromUserName);
                    menuevent.setCreateTime(CreateTime);
                    menuevent.setMsgType(msgType);
                    menuevent.setEvent(eventType);
                    menuevent.setEventKey(requestMap.get("EventKey"));
                      
                    return receive.menuUrlEventProcess(menuevent);
                    
                }
                  
            } 
         
        } catch (Exception e) {
            // The exception is only printed to standard error and not rethrown, so the caller sees
            // the same null as for an unmatched type.
            e.printStackTrace();
        }
       
        // Reached for an unknown MsgType, an unknown Event value or any caught exception.
        return null;
        
    }

}
