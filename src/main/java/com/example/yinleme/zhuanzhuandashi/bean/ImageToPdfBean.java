package com.example.yinleme.zhuanzhuandashi.bean;

/** A picked image (url = local path; "" = the add cell). */
public class ImageToPdfBean {
    private String url = "";

    public String getUrl() { return url; }
    public void setUrl(String v) { url = v; }
}
