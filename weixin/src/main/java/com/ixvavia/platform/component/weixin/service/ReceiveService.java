/*
 * Defines the callbacks that ReciveDispatcher drives: for each incoming WeChat XML message it
 * builds one typed request object and calls at most one of these methods. Whatever String that
 * method returns becomes the dispatch result.
 */
package com.ixvavia.platform.component.weixin.service;

import com.ixvavia.platform.component.common.extension.SPI;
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

@SPI
public interface ReceiveService {
    
    /**
     * The six message callbacks each receive the sender, the receiver, CreateTime, MsgId and
     * MsgType, plus the fields specific to that type.
     */
    String textMessageProcess(TextMessage textmessage);
    String imageMessageProcess(ImageMessage imagemessage);
    String linkMessageProcess(LinkMessage linkmessage);
    String locationMessageProcess(LocationMessage locationmessage);
    String voiceMessageProcess(VoiceMessage voicemessage);
    String videoMessageProcess(VideoMessage videomessage);
    
    /**
     * Event callbacks carry no MsgId. Subscribe events come here only when EventKey is present but
     * empty and no Ticket is sent; every other subscribe goes to twocodeEventProcess.
     */
    String subscriptionEventProcess(BaseEventMessage basemessage);
    String twocodeEventProcess(TwoCodeMessage twocodemessage);
    /**
     * Receives unsubscribe events, which carry only the common fields and the event name.
     */
    String clisubEventProcess(BaseEventMessage basemessage);
    /**
     * Receives SCAN events. They use the same TwoCodeMessage type as QR-code subscribes, with
     * EventKey and Ticket both filled in.
     */
    String scanEventProcess(TwoCodeMessage twocodemessage);
    String locationEventProcess(LocationEventMessage locationeventmessage);
    String menuEventProcess(MenuEventMessage menueventmessage);
    /**
     * Receives VIEW events, while menuEventProcess receives CLICK; both get a MenuEventMessage
     * with EventKey set.
     */
    String menuUrlEventProcess(MenuEventMessage menueventmessage);
    
}
