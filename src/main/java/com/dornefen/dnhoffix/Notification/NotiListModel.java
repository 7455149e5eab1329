package com.dornefen.dnhoffix.Notification;

/**
 * One notification row (NotiByModule) or one module row (NotificationList, where id is the module
 * name, unreadcount the unread count and imp the important count).
 */
public class NotiListModel {
    private String id, module, msg, time, unreadcount, imp;

    public NotiListModel(String id, String module, String msg, String time, String unreadcount, String imp) {
        this.id = id;
        this.module = module;
        this.msg = msg;
        this.time = time;
        this.unreadcount = unreadcount;
        this.imp = imp;
    }

    public String getId() {
        return id;
    }

    public String getModule() {
        return module;
    }

    public String getMsg() {
        return msg;
    }

    public String getTime() {
        return time;
    }

    public String getUnreadcount() {
        return unreadcount;
    }

    public String getImp() {
        return imp;
    }

    public void setImp(String imp) {
        this.imp = imp;
    }
}
