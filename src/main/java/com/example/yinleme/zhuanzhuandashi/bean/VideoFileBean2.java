/*
 * Groups VideoFileBean entries under a label and a numeric day key; list starts as an empty
 * ArrayList, so getList returns null only after setList(null).
 */
package com.example.yinleme.zhuanzhuandashi.bean;

import java.util.ArrayList;
import java.util.List;

/** The videos of one day: data = day label, time = yyyyMMdd. */
public class VideoFileBean2 {
    private String data;
    private long time;
    private List<VideoFileBean> list = new ArrayList<>();

    public String getData() { return data; }
    public void setData(String v) { data = v; }
    public long getTime() { return time; }
    public void setTime(long v) { time = v; }
    public List<VideoFileBean> getList() { return list; }
    public void setList(List<VideoFileBean> v) { list = v; }
}
