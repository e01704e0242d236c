/*
 * Built with the two-argument constructor or filled by setters; the no-argument constructor leaves
 * title and path null, so readers should expect null.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

/** A breadcrumb segment: title and its folder path. */
public class PathBean {
    private String title;
    private String path;

    public PathBean() { }

    public PathBean(String title, String path) {
        this.title = title;
        this.path = path;
    }

    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getPath() { return path; }
    public void setPath(String v) { path = v; }
}
