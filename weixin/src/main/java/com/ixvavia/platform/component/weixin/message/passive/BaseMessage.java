/*
 * Holds the header fields every passive reply type extends. MsgType and FuncFlag have setters
 * only, so they can be set on a reply but not read through this class.
 */
package com.ixvavia.platform.component.weixin.message.passive;

/**
 * 被动回复消息的公共字段; the field names are the XML element names. CreateTime is in seconds.
 */
public class BaseMessage {

    private String ToUserName;
    private String FromUserName;
    /**
     * A long, so the value does not overflow; it stays 0 until it is set.
     */
    private long CreateTime;
    private String MsgType;
    /**
     * Defaults to 0 when it is never set.
     */
    private int FuncFlag;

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

    public void setFuncFlag(int FuncFlag) {
        this.FuncFlag = FuncFlag;
    }
}
