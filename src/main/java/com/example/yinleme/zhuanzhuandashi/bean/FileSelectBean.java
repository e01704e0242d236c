/*
 * Pairs a File with a check flag for selectable lists; file starts null and ischeck false.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

import java.io.File;

public class FileSelectBean {
    private File file;
    private boolean ischeck;

    public File getFile() { return file; }
    public void setFile(File v) { file = v; }
    public boolean isIscheck() { return ischeck; }
    public void setIscheck(boolean v) { ischeck = v; }
}
