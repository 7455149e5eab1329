package com.dornefen.dnhoffix.Search;

/**
 * One field of a search record.
 */
public class ConsumerDetailListModel {
    private String value;

    public ConsumerDetailListModel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
