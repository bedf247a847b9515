/*
 * Mutable holder for one row's _id, url and title, matching the column order of the bookmark and
 * history tables. The empty constructor leaves id at 0 and both strings null until the setters
 * fill them.
 */
package com.belbefen.apps.chrome.browser;

/**
 * One row of the browser's bookmark or history table.
 */
public class BrowserEntry {
    private int id;
    private String url;
    private String title;

    public BrowserEntry() {
    }

    public BrowserEntry(int id, String url, String title) {
        this.id = id;
        this.url = url;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
