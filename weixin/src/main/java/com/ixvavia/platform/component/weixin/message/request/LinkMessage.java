/*
 * Holds a link message posted to the account: its title, description and URL, read and written
 * through plain accessors on top of BaseMessage.
 */
package com.ixvavia.platform.component.weixin.message.request;

/**
 * 链接消息
 */
public class LinkMessage extends BaseMessage {

    private String Title;
    private String Description;
    private String Url;

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }
}
