/*
 * A server reply with no fields beyond those of BaseSocketBean.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

public class UpFilesBean extends BaseSocketBean {
}
