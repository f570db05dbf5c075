/*
 * Plain holder of one bookmark row: getters and setters store values as given, with no checks.
 */
package com.android.webviewlib.entity;

/**
 * A bookmark or a bookmark folder. parentId -1 is the root folder.
 */
public class BookmarkItem {

    /**
     * Stays -1 until setId is called.
     */
    private int id = -1;
    private String title;
    private String url;
    /**
     * Defaults to -1, so a new item sits in the root folder until setParentId moves it.
     */
    private int parentId = -1;
    private boolean folder;
    /**
     * Order key within the parent; this class does not keep it unique.
     */
    private int sort;
    private String iconPath;
    /**
     * A long timestamp whose unit this class does not fix.
     */
    private long time;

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

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
