/*
 * Adds a nested Data object to the inherited code and msg, holding one file's new name, fileurl
 * and downloadurl as plain strings. data and every string stay null until set, so callers check
 * getData before reading its fields.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

/** A file record's result file: name and URLs. */
public class DownFileInForBean extends BaseSocketBean {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String new_file_name;
        private String fileurl;
        private String downloadurl;

        public String getNew_file_name() { return new_file_name; }
        public void setNew_file_name(String v) { new_file_name = v; }
        public String getFileurl() { return fileurl; }
        public void setFileurl(String v) { fileurl = v; }
        public String getDownloadurl() { return downloadurl; }
        public void setDownloadurl(String v) { downloadurl = v; }
    }
}
