/*
 * Gson fills it from the getSinglePackage reply through the shared API client; the reply's base
 * fields come from BaseSocketBean, data stays null when the reply has none, and price is kept as
 * text.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

/** The pay-per-use package. */
public class SinglePackageBean extends BaseSocketBean {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String id;
        private String name;
        private String price;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getPrice() { return price; }
        public void setPrice(String price) { this.price = price; }
    }
}
