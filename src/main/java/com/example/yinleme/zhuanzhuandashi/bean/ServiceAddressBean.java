/*
 * Wraps code and msg with a Data object of three strings: address, appSecret and serverid. Data
 * stays null until set, and so does each string, so a caller building a request from them checks
 * every one before use.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

/** Where conversions are sent: data.address (base URL) with the AppSecret and serverid the form carries. */
public class ServiceAddressBean extends BaseSocketBean {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String address;
        private String appSecret;
        private String serverid;

        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public String getAppSecret() { return appSecret; }
        public void setAppSecret(String appSecret) { this.appSecret = appSecret; }
        public String getServerid() { return serverid; }
        public void setServerid(String serverid) { this.serverid = serverid; }
    }
}
