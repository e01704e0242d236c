/*
 * Holds one picked local file's identity and size, along with the fields a batch run updates:
 * selection, page count, progress, status and resulting size. Fields start at Java defaults,
 * except number, which starts at -1 so that a real page count of 0 can be told apart from one not
 * read yet. status starts at 0, which the status comment maps to waiting, so a new bean counts as
 * queued until a run changes it.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

/** A local file picked for a tool, and its state in a batch run. */
public class FileInForBean {
    private String path;
    private String name;
    private String origin;
    private long time;
    private long size;
    private boolean check;
    private boolean ispwd;
    private boolean isgundong;
    /** page count; -1 = not read yet */
    private int number = -1;
    private int progress;
    /** batch state: 0 waiting, 5 checking, 1 uploading, 3 converting, 4 downloading, 2 done, -1 failed */
    private int status;
    private long newSize;

    public String getPath() { return path; }
    public void setPath(String v) { path = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getOrigin() { return origin; }
    public void setOrigin(String v) { origin = v; }
    public long getTime() { return time; }
    public void setTime(long v) { time = v; }
    public long getSize() { return size; }
    public void setSize(long v) { size = v; }
    public boolean isCheck() { return check; }
    public void setCheck(boolean v) { check = v; }
    public boolean isIspwd() { return ispwd; }
    public void setIspwd(boolean v) { ispwd = v; }
    public boolean getIsgundong() { return isgundong; }
    public void setIsgundong(boolean v) { isgundong = v; }
    public int getNumber() { return number; }
    public void setNumber(int v) { number = v; }
    public int getProgress() { return progress; }
    public void setProgress(int v) { progress = v; }
    public int getStatus() { return status; }
    public void setStatus(int v) { status = v; }
    public long getNewSize() { return newSize; }
    public void setNewSize(long v) { newSize = v; }
}
