/*
 * Describes an item by its title, author, cover and summary strings, each with a plain getter and
 * setter. It also inherits the six public int fields of Metrics.
 */
package com.kk.union.model.item;

public class ItemInfo extends Metrics {
    private String title;
    private String author;
    private String cover;
    private String summary;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
