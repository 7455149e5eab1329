package com.dornefen.dnhoffix.Search;

/**
 * One field of a search record.
 */
public class ConsumerDetailListModel {
}
