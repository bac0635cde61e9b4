/*
 * Mutable pair of used and total counts, both starting at zero, with plain getters and setters.
 */
package com.dramenex.koc.model;

public class Quota {

    private int used = 0;
    private int total = 0;

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
