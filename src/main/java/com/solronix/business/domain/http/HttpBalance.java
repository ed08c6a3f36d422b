package com.solronix.business.domain.http;

public class HttpBalance extends HttpBase {
    /**
     * float holds about seven significant digits, so 12345678.9 is stored as 12345679; round
     * before comparing amounts.
     */
    private float balance;
    private float collectBalance;

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public float getCollectBalance() {
        return collectBalance;
    }

    public void setCollectBalance(float collectBalance) {
        this.collectBalance = collectBalance;
    }
}
