package com.example.yinleme.zhuanzhuandashi.bean;

/** Reply of an upload: data.url is where the server keeps the file. */
public class UpFileBean extends BaseSocketBean {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String url;

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
    }
}
