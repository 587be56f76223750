/*
 * Holds the fields common to incoming requests, named like their XML elements. MsgType and MsgId
 * have setters only, so they can be filled but not read through this class.
 */
package com.ixvavia.platform.component.weixin.message.request;

/**
 * 请求消息的公共字段. MsgId is set on messages only, never on events.
 */
public class BaseMessage {

    private String ToUserName;
    private String FromUserName;
    private long CreateTime;
    private String MsgType;
    /**
     * A primitive long, so a request that never sets it, such as an event, keeps 0.
     */
    private long MsgId;

    public String getToUserName() {
        return ToUserName;
    }

    public void setToUserName(String ToUserName) {
        this.ToUserName = ToUserName;
    }

    public String getFromUserName() {
        return FromUserName;
    }

    public void setFromUserName(String FromUserName) {
        this.FromUserName = FromUserName;
    }

    public long getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(long CreateTime) {
        this.CreateTime = CreateTime;
    }

    public void setMsgType(String MsgType) {
        this.MsgType = MsgType;
    }

    public void setMsgId(long MsgId) {
        this.MsgId = MsgId;
    }
}
