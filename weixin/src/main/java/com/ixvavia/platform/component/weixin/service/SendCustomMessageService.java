/*
 * Declares how customer-service messages are pushed to one user, with one method per content type.
 * Each method takes the recipient as toUser plus that type's media ids or content objects, and
 * reports success as a boolean.
 */
package com.ixvavia.platform.component.weixin.service;

import com.ixvavia.platform.component.weixin.message.passive.Article;
import com.ixvavia.platform.component.weixin.message.passive.Music;

import java.util.List;

public interface SendCustomMessageService {

    boolean sendTextCustomMessage(String toUser,String content);
    
    boolean sendImageCustomMessage(String toUser,String mediaId);
    
    boolean sendVoiceCustomMessage(String toUser,String mediaId);
    
    boolean sendVideoCustomMessage(String toUser,String mediaId,String thumbMediaId);
    
    boolean sendMusicCustomMessage(String toUser,Music music);
    
    boolean sendNewsCustomMessage(String toUser,List<Article> articlelist);
    
}
