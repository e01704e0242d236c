package com.example.yinleme.zhuanzhuandashi.bean;

/** An option (规格): shown name, code sent to the server, checked state. */
public class GuGeTypeBean {
    private String name;
    private String code;
    private boolean check;

    public GuGeTypeBean() { }

    public GuGeTypeBean(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getCode() { return code; }
    public void setCode(String v) { code = v; }
    public boolean isCheck() { return check; }
    public void setCheck(boolean v) { check = v; }
}
