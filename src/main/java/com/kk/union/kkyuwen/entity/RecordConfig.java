/*
 * Plain mutable holder for title, author, content, source and an int level. Each has a getter and
 * a setter with no checks. The strings start null and level starts at 0.
 */
package com.kk.union.kkyuwen.entity;

public class RecordConfig {

    private String title;
    private String author;
    private String content;
    private String source;
    private int level;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
