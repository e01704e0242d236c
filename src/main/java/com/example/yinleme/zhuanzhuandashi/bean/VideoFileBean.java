/*
 * Holds one video's name, path, modification time, size, origin and a selection flag; time and
 * size are boxed Long, so they stay null until set, and unboxing an unset one throws.
 * VideoFileBean2 groups these per day.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

/** A video found on the device. */
public class VideoFileBean {
    private String fileName;
    private String path;
    private Long modifiedTime;
    private Long size;
    private String origin;
    private boolean check;

    public String getFileName() { return fileName; }
    public void setFileName(String v) { fileName = v; }
    public String getPath() { return path; }
    public void setPath(String v) { path = v; }
    public Long getModifiedTime() { return modifiedTime; }
    public void setModifiedTime(Long v) { modifiedTime = v; }
    public Long getSize() { return size; }
    public void setSize(Long v) { size = v; }
    public String getOrigin() { return origin; }
    public void setOrigin(String v) { origin = v; }
    public boolean isCheck() { return check; }
    public void setCheck(boolean v) { check = v; }
}
