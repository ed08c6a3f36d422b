/*
 * Request object for checking a SIM card: token, card number and phone number as strings, plus an
 * int card genre. All four values come in through the constructor, and each can be replaced later
 * by its setter.
 */
package com.solronix.business.domain.http;

/**
 * 核对sim卡实体类
 */
public class HttpCheckSimInfoReqDomain extends HttpReqBase {

    private String token;
    private String cardNumber;
    private String phoneNumber;
    /**
     * Stored as a plain int with no range check, so any value, including 0 or a negative number,
     * is kept.
     */
    private int cardGenre;

    /**
     * There is no no-arg constructor, so every instance must be built with all four values.
     */
    public HttpCheckSimInfoReqDomain(String token, String cardNumber,
            String phoneNumber, int cardGenre) {
        super();
        this.token = token;
        this.cardNumber = cardNumber;
        this.phoneNumber = phoneNumber;
        this.cardGenre = cardGenre;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getCardGenre() {
        return cardGenre;
    }

    public void setCardGenre(int cardGenre) {
        this.cardGenre = cardGenre;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "HttpCheckSimInfoReqDomain [token=" + token + ", cardNumber="
                + cardNumber + ", phoneNumber=" + phoneNumber + ", cardGenre="
                + cardGenre + "]";
    }

}
