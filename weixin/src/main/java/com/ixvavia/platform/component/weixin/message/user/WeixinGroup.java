/*
 * Holds one user group: its numeric id, its name and how many members it has.
 */
package com.ixvavia.platform.component.weixin.message.user;

/**
 * 用户分组
 */
public class WeixinGroup {

    private int id;
    private String name;
    /**
     * The test expects 1 here after moving one subscriber into a newly created group.
     */
    private int count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
