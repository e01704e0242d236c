package com.example.yinleme.zhuanzhuandashi.bean;

/** Reply of a purchase: data is the order text handed to the pay SDK. */
public class BuyPackBean extends BaseSocketBean {
    private Object data;

    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
