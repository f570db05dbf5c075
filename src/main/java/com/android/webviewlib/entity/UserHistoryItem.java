/*
 * Plain holder of one history row; getters and setters store values unchanged, with no checks.
 */
package com.android.webviewlib.entity;

/**
 * One visited page of the browsing history.
 */
public class UserHistoryItem {

    /**
     * Stays -1 until setId is called.
     */
    private int id = -1;
    private String title;
    private String url;
    /**
     * A long timestamp whose unit is set by whoever fills it.
     */
    private long time;
    /**
     * An int whose values this class does not interpret.
     */
    private int mark;
    private String iconPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
