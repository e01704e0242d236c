package com.example.yinleme.zhuanzhuandashi.bean;

/** A breadcrumb segment: title and its folder path (paht). */
public class PathBean {
    private String title;
    private String paht;

    public PathBean() { }

    public PathBean(String title, String paht) {
        this.title = title;
        this.paht = paht;
    }

    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getPaht() { return paht; }
    public void setPaht(String v) { paht = v; }
}
