/*
 * Serializable record of one web-to-native plugin call: the task it belongs to, the plugin and
 * method running it, the JS that receives the app's result, and whether another page follows.
 */
package com.zaldavan.orm.base;

import java.io.Serializable;

public class CIArgs implements Serializable {

    public String taskId;//任务id，需要保持CIArgs与回调函数一一对应
    public String cipName;//正在执行该Task插件的注册名称
    public String method;//正在执行的插件方法名称
    public String cbCallback;//app执行结果回填的js
    public boolean hasNext;//该页面之后是否有继续触发的页面

    public CIArgs() {
    }

    /**
     * Sets only the callback JS; the other strings stay null and hasNext stays false.
     */
    public CIArgs(String cb) {
        cbCallback = cb;
    }

    @Override
    public String toString() {
        return "CIArgs{" +
                "taskId='" + taskId + '\'' +
                ", cipName='" + cipName + '\'' +
                ", method='" + method + '\'' +
                ", cbCallback='" + cbCallback + '\'' +
                ", hasNext=" + hasNext +
                '}';
    }
}
