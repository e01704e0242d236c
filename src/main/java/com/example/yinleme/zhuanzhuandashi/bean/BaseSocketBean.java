package com.example.yinleme.zhuanzhuandashi.bean;

/** Plain server reply: code (1 = ok) and message. */
public class BaseSocketBean {
    private int code;
    private String msg;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
}
