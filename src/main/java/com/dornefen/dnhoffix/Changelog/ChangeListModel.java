package com.dornefen.dnhoffix.Changelog;

/**
 * One changelog entry: a version and what changed in it.
 */
public class ChangeListModel {
    private String version, desc;

    public ChangeListModel(String version, String desc) {
        this.version = version;
        this.desc = desc;
    }

    public String getVersion() {
        return version;
    }

    public String getDesc() {
        return desc;
    }
}
