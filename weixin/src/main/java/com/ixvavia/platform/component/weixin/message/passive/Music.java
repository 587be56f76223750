/*
 * Holds the music fields of a reply. CustomerMessage maps them to title, description, musicurl,
 * hqmusicurl and thumb_media_id.
 */
package com.ixvavia.platform.component.weixin.message.passive;

/**
 * 音乐
 */
public class Music {

    private String Title;
    private String Description;
    private String MusicUrl;
    /**
     * Read as getHQMusicUrl and sent under the key hqmusicurl.
     */
    private String HQMusicUrl;
    private String ThumbMediaId;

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

    public String getMusicUrl() {
        return MusicUrl;
    }

    public void setMusicUrl(String MusicUrl) {
        this.MusicUrl = MusicUrl;
    }

    public String getHQMusicUrl() {
        return HQMusicUrl;
    }

    public void setHQMusicUrl(String HQMusicUrl) {
        this.HQMusicUrl = HQMusicUrl;
    }

    public String getThumbMediaId() {
        return ThumbMediaId;
    }

    public void setThumbMediaId(String ThumbMediaId) {
        this.ThumbMediaId = ThumbMediaId;
    }
}
