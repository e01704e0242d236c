/*
 * Pairs a title with a checked flag for a selectable entry; the flag starts false.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

public class TitleSelectBean {
    private String title;
    private boolean check;

    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public boolean isCheck() { return check; }
    public void setCheck(boolean v) { check = v; }
}
