/*
 * Holds one news entry, with fields named like the reply's XML elements. CustomerMessage copies
 * Title, Description, Url and PicUrl into the lower-case keys title, description, url and picurl.
 */
package com.ixvavia.platform.component.weixin.message.passive;

/**
 * 图文
 */
public class Article {

    private String Title;
    private String Description;
    private String PicUrl;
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

    public String getPicUrl() {
        return PicUrl;
    }

    public void setPicUrl(String PicUrl) {
        this.PicUrl = PicUrl;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }
}
