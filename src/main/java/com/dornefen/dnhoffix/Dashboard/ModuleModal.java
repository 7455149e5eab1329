package com.dornefen.dnhoffix.Dashboard;

/**
 * One dashboard cell: the module code, its share of all pending items in percent, and its count.
 */
public class ModuleModal {
    private String module, per, value;

    public ModuleModal(String module, String per, String value) {
        this.module = module;
        this.per = per;
        this.value = value;
    }

    public String getModule() {
        return module;
    }

    public String getPer() {
        return per;
    }

    public String getValue() {
        return value;
    }
}
