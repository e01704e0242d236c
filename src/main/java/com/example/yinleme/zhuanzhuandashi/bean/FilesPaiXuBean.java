package com.example.yinleme.zhuanzhuandashi.bean;

/** A sort-order row: label and the last applied direction ("", "desc", "asc"). */
public class FilesPaiXuBean {
    private String name;
    private String dec = "";

    public FilesPaiXuBean() { }

    public FilesPaiXuBean(String name) { this.name = name; }

    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getDec() { return dec; }
    public void setDec(String v) { dec = v; }
}
