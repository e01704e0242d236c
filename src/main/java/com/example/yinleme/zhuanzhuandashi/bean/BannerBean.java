package com.example.yinleme.zhuanzhuandashi.bean;

/** Reply of the event-record call. */
public class BannerBean extends BaseSocketBean {
}
