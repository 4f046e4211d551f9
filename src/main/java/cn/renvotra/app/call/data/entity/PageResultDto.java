/*
 * Generic page holder filled by Gson; current and pages default to 0 if absent, and records can be
 * null.
 */
package cn.renvotra.app.call.data.entity;

import java.util.List;

/**
 * One page of a paged list: its records, the page number and the page count.
 */
public class PageResultDto<T> {
    private List<T> records;
    private int current;
    private int pages;

    public List<T> getRecords() {
        return records;
    }

    public int getCurrent() {
        return current;
    }

    public int getPages() {
        return pages;
    }
}
