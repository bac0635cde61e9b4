/*
 * Plain mutable holder of six values: count, total, index and level as ints, rate and amount as
 * doubles, each defaulting to zero and each with a getter and setter. It has no logic or checks,
 * so any relation among the values is left to the code that fills it.
 */
package com.dramenex.koc.model;

public class Summary {

    private int count;
    private int total;
    private int index;
    private double rate;
    private double amount;
    private int level;

    public int getCount() {
        return count;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotal() {
        return total;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getRate() {
        return rate;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public double getAmount() {
        return amount;
    }

    public int getLevel() {
        return level;
    }
}
