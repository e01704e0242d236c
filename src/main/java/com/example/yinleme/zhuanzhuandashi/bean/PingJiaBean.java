package com.example.yinleme.zhuanzhuandashi.bean;

/** A user review shown on the VIP screen; url is an avatar drawable id. */
public class PingJiaBean {
    private String name;
    private String tag;
    private String content;
    private int url;

    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getTag() { return tag; }
    public void setTag(String v) { tag = v; }
    public String getContent() { return content; }
    public void setContent(String v) { content = v; }
    public int getUrl() { return url; }
    public void setUrl(int v) { url = v; }
}
