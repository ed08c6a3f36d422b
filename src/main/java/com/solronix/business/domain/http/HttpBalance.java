/*
 * Extends HttpBase with two double amounts, each 0.0 until its setter runs.
 */
package com.solronix.business.domain.http;

public class HttpBalance extends HttpBase {
    /** Amounts in fen; double holds every whole fen exactly. */
    private double balance;
    /**
     * Defaults to 0.0, so an unset value cannot be told apart from a real zero.
     */
    private double collectBalance;

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public double getCollectBalance() {
        return collectBalance;
    }

    public void setCollectBalance(double collectBalance) {
        this.collectBalance = collectBalance;
    }
}
