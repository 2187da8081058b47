/*
 * Serializable holder for three int values, amount, period and status, each 0 until set and stored
 * without any range check.
 */
package com.bokecc.sskt.base.bean;

import java.io.Serializable;

public class SpeakRotate implements Serializable {
    private int amount;
    private int period;
    private int status;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
