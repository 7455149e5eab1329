package com.dornefen.dnhoffix.Search;

/**
 * One result category of a search with its record count.
 */
public class SearchListModel {
    private String name, count;

    public SearchListModel(String name, String count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getCount() {
        return count;
    }
}
