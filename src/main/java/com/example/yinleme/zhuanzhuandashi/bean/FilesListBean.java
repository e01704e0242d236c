/*
 * Models one paged list reply: data holds total as a string and this page's records as a list of
 * FileRecord. Each FileRecord is a flat set of fields with getters and setters and no logic, so
 * every conversion is left to callers. For example, createtime counts seconds, so millisecond APIs
 * need it multiplied by 1000, and 90 becomes 90000.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

import java.util.List;

/** One page of the user's file records: data.total (all matching) and data.data (this page). */
public class FilesListBean extends BaseSocketBean {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        /**
         * A String, so it must be parsed before arithmetic. For example, a total of "25" after 20
         * records have been loaded leaves 5 still to fetch.
         */
        private String total;
        /**
         * Null until set, so a caller checks it before iterating or reading its size.
         */
        private List<FileRecord> data;

        public String getTotal() { return total; }
        public void setTotal(String v) { total = v; }
        public List<FileRecord> getData() { return data; }
        public void setData(List<FileRecord> v) { data = v; }

        /** One file record. createtime is in seconds. */
        public static class FileRecord {
            private int id;
            private String file_key;
            private String new_file_name;
            private long new_file_size;
            private String handle_type;
            private long createtime;
            private int isread;
            /**
             * A String here, unlike the int status of FileInForBean, so the two cannot be compared
             * without converting one of them.
             */
            private String status;
            private String server;
            private String fileurl;
            private String downloadurl;

            public int getId() { return id; }
            public void setId(int v) { id = v; }
            public String getFile_key() { return file_key; }
            public void setFile_key(String v) { file_key = v; }
            public String getNew_file_name() { return new_file_name; }
            public void setNew_file_name(String v) { new_file_name = v; }
            public long getNew_file_size() { return new_file_size; }
            public void setNew_file_size(long v) { new_file_size = v; }
            public String getHandle_type() { return handle_type; }
            public void setHandle_type(String v) { handle_type = v; }
            public long getCreatetime() { return createtime; }
            public void setCreatetime(long v) { createtime = v; }
            public int getIsread() { return isread; }
            public void setIsread(int v) { isread = v; }
            public String getStatus() { return status; }
            public void setStatus(String v) { status = v; }
            public String getServer() { return server; }
            public void setServer(String v) { server = v; }
            public String getFileurl() { return fileurl; }
            public void setFileurl(String v) { fileurl = v; }
            public String getDownloadurl() { return downloadurl; }
            public void setDownloadurl(String v) { downloadurl = v; }
        }
    }
}
