/*
 * Adds an article count and an article list to the reply fields; nothing here keeps the count
 * equal to the list's size.
 */
package com.ixvavia.platform.component.weixin.message.passive;

import java.util.List;

/**
 * 图文回复
 */
public class NewsMessage extends BaseMessage {

    private int ArticleCount;
    private List<Article> Articles;

    public void setArticleCount(int ArticleCount) {
        this.ArticleCount = ArticleCount;
    }

    public void setArticles(List<Article> Articles) {
        this.Articles = Articles;
    }
}
