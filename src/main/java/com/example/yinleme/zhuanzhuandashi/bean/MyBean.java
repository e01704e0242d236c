/*
 * Models the signed-in user reply: Data holds the account fields, including the token, and Vip
 * holds the current plan with its PackageAuth limits. Every value, even the counts, sizes and
 * yes/no style ones, is kept as a String, so callers parse numbers before arithmetic and compare
 * flags as text. Vip and PackageAuth are nested directly in MyBean, not in Data, so their type
 * names are MyBean.Vip and MyBean.PackageAuth even though they are reached through
 * data.vip.package_auth.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

/** The signed-in user's info and membership. */
public class MyBean extends BaseSocketBean {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String token;
        private String user_id;
        private String nickname;
        private String avatar;
        private String mobile;
        /**
         * A String rather than a boolean, so it is tested by its text content.
         */
        private String isvip;
        private String vip_type;
        private String vip_times;
        private String free_times;
        private String have_singleday_package;
        /**
         * Null until set, so check it, and then package_auth, before chaining
         * getVip().getPackage_auth() to reach a limit.
         */
        private Vip vip;

        public String getToken() { return token; }
        public void setToken(String v) { token = v; }
        public String getUser_id() { return user_id; }
        public void setUser_id(String v) { user_id = v; }
        public String getNickname() { return nickname; }
        public void setNickname(String v) { nickname = v; }
        public String getAvatar() { return avatar; }
        public void setAvatar(String v) { avatar = v; }
        public String getMobile() { return mobile; }
        public void setMobile(String v) { mobile = v; }
        public String getIsvip() { return isvip; }
        public void setIsvip(String v) { isvip = v; }
        public String getVip_type() { return vip_type; }
        public void setVip_type(String v) { vip_type = v; }
        public String getVip_times() { return vip_times; }
        public void setVip_times(String v) { vip_times = v; }
        public String getFree_times() { return free_times; }
        public void setFree_times(String v) { free_times = v; }
        public String getHave_singleday_package() { return have_singleday_package; }
        public void setHave_singleday_package(String v) { have_singleday_package = v; }
        public Vip getVip() { return vip; }
        public void setVip(Vip v) { vip = v; }
    }

    public static class Vip {
        private String name;
        private String exptime;
        private PackageAuth package_auth;

        public String getName() { return name; }
        public void setName(String v) { name = v; }
        public String getExptime() { return exptime; }
        public void setExptime(String v) { exptime = v; }
        public PackageAuth getPackage_auth() { return package_auth; }
        public void setPackage_auth(PackageAuth v) { package_auth = v; }
    }

    public static class PackageAuth {
        /**
         * Text, not a number: compared as strings, "50" sorts after "100", so parse it before
         * checking a size against it.
         */
        private String file_maxsize;
        private String file_limit_num;
        private String have_watermark;
        private String table_merge;
        private String batch_process;

        public String getFile_maxsize() { return file_maxsize; }
        public void setFile_maxsize(String v) { file_maxsize = v; }
        public String getFile_limit_num() { return file_limit_num; }
        public void setFile_limit_num(String v) { file_limit_num = v; }
        public String getHave_watermark() { return have_watermark; }
        public void setHave_watermark(String v) { have_watermark = v; }
        public String getTable_merge() { return table_merge; }
        public void setTable_merge(String v) { table_merge = v; }
        public String getBatch_process() { return batch_process; }
        public void setBatch_process(String v) { batch_process = v; }
    }
}
