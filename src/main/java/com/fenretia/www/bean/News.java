/*
 * Plain holder for one item with four string fields and matching getters and setters; no field has
 * a default, so each is null until set.
 */
package com.fenretia.www.bean;

/**
 * One news, event or ad item; path is the detail page URL.
 */
public class News {

    private String image;
    private String path;
    private String title;
    private String content;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
