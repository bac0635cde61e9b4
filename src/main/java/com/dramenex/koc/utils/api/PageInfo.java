/*
 * Plain holder for a page request: a page index and a page size, stored as given without range
 * checks.
 */
package com.dramenex.koc.utils.api;

public class PageInfo {
    private int pageIndex;
    private int pageSize;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
