package com.prisario.browser.entity;

/**
 * A row of table search_history: the query (url and title), when it was last used and how often.
 */
public class SearchHistoryItem {

    private String title;
    private String url;
    private long time;
    private int num = 1;
    /** Kind of entry; the table has no column for it. */
    private int type;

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

    public int getNum() {
        return num;
    }

    public void setType(int type) {
        this.type = type;
    }
}
