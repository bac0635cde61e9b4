package com.dramenex.koc.utils.api;

/**
 * Plain holder for one transaction query reply. It carries paging fields (pageIndex, pageSize,
 * total) next to the transaction data. Nothing is checked, and each field stays 0 or null until
 * set.
 */
public class QueryTransactionResult {
    private int status;
    private String transactionId;
    private String reference;
    private String message;
    private int count;
    /**
     * timestamp is the only long field; every other number here is an int.
     */
    private long timestamp;
    private int pageIndex;
    private int pageSize;
    private int total;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCount() {
        return count;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotal() {
        return total;
    }
}
