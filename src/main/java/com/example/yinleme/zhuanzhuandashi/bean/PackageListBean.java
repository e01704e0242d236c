/*
 * Models the packages on sale: data is a list of Data, each with an id, name, price, term and
 * limits held as strings, plus a list of include strings. ischeck is the only boolean and starts
 * false. Nothing here keeps a single package checked, so the code that sets it has to clear the
 * others.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

import java.util.List;

/** The membership packages on sale. */
public class PackageListBean extends BaseSocketBean {
    private List<Data> data;

    public List<Data> getData() { return data; }
    public void setData(List<Data> data) { this.data = data; }

    public static class Data {
        private String id;
        private String name;
        /**
         * A String, so sums or comparisons need parsing first.
         */
        private String money;
        private String expdate;
        private String exptime_text;
        private String file_limit_num;
        private String file_maxsize;
        private String batch_process;
        private String recommend;
        /**
         * Null until set; check it before iterating.
         */
        private List<String> include;
        private boolean ischeck;

        public String getId() { return id; }
        public void setId(String v) { id = v; }
        public String getName() { return name; }
        public void setName(String v) { name = v; }
        public String getMoney() { return money; }
        public void setMoney(String v) { money = v; }
        public String getExpdate() { return expdate; }
        public void setExpdate(String v) { expdate = v; }
        public String getExptime_text() { return exptime_text; }
        public void setExptime_text(String v) { exptime_text = v; }
        public String getFile_limit_num() { return file_limit_num; }
        public void setFile_limit_num(String v) { file_limit_num = v; }
        public String getFile_maxsize() { return file_maxsize; }
        public void setFile_maxsize(String v) { file_maxsize = v; }
        public String getBatch_process() { return batch_process; }
        public void setBatch_process(String v) { batch_process = v; }
        public String getRecommend() { return recommend; }
        public void setRecommend(String v) { recommend = v; }
        public List<String> getInclude() { return include; }
        public void setInclude(List<String> v) { include = v; }
        public boolean isIscheck() { return ischeck; }
        public void setIscheck(boolean v) { ischeck = v; }
    }
}
