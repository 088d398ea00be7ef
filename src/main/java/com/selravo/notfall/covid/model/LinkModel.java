/*
 * Holds a link's title, URL and icon resource id, set once in the constructor and only read
 * afterwards through getters.
 */
package com.selravo.notfall.covid.model;

/**
 * Model for a link
 */
public class LinkModel {

    private String title;
    private String url;
    private int iconRes;

    public LinkModel(String title, String url, int iconRes) {
        this.title = title;
        this.url = url;
        this.iconRes = iconRes;
    }


    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
