/*
 * A read-only holder that Gson fills from JSON. Every field is a string, and the key "package", a
 * Java keyword, reaches mPackage through @SerializedName. With no setters, values come only from
 * deserialisation.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

import com.google.gson.annotations.SerializedName;

/** WeChat pay parameters of an order. */
public class WechatBackInForBean {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String sign;
    @SerializedName("package")
    private String mPackage;

    public String getAppid() { return appid; }
    public String getPartnerid() { return partnerid; }
    public String getPrepayid() { return prepayid; }
    public String getNoncestr() { return noncestr; }
    public String getTimestamp() { return timestamp; }
    public String getSign() { return sign; }
    public String getmPackage() { return mPackage; }
}
