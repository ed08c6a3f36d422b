/*
 * Result of a phone card lookup holding card_num, card_status, phone_num, phone_status, belong_to,
 * dep, the face value and the price, all as strings, each with a getter and setter.
 */
package com.solronix.business.domain;

import java.io.Serializable;

public class QueryPhoneCardDomain implements Serializable {
    /**
     * The snake_case field names carry straight into the accessors, so card_num is read by
     * getCard_num and written by setCard_num.
     */
    private String card_num;
    /**
     * Status values are kept as whatever string was set; no code list is checked here.
     */
    private String card_status;
    private String phone_num;
    private String phone_status;
    private String belong_to;
    private String dep;

    /**
     * 面值
     */
    private String phonePar;
    /**
     * 价格
     */
    private String phonePrice;

    public String getCard_num() {
        return card_num;
    }

    public void setCard_num(String card_num) {
        this.card_num = card_num;
    }

    public String getCard_status() {
        return card_status;
    }

    public void setCard_status(String card_status) {
        this.card_status = card_status;
    }

    public String getPhone_num() {
        return phone_num;
    }

    public void setPhone_num(String phone_num) {
        this.phone_num = phone_num;
    }

    public String getPhone_status() {
        return phone_status;
    }

    public void setPhone_status(String phone_status) {
        this.phone_status = phone_status;
    }

    public String getBelong_to() {
        return belong_to;
    }

    public void setBelong_to(String belong_to) {
        this.belong_to = belong_to;
    }

    public String getDep() {
        return dep;
    }

    public void setDep(String dep) {
        this.dep = dep;
    }

    /**
     * phonePar and phonePrice are separate strings; no price is derived from the face value.
     */
    public String getPhonePar() {
        return phonePar;
    }

    public void setPhonePar(String phonePar) {
        this.phonePar = phonePar;
    }

    public String getPhonePrice() {
        return phonePrice;
    }

    public void setPhonePrice(String phonePrice) {
        this.phonePrice = phonePrice;
    }

    @Override
    public String toString() {
        // Prints fields in declaration order with each value quoted; unset fields appear as
        // 'null'.
        return "QueryPhoneCardDomain{" +
                "card_num='" + card_num + '\'' +
                ", card_status='" + card_status + '\'' +
                ", phone_num='" + phone_num + '\'' +
                ", phone_status='" + phone_status + '\'' +
                ", belong_to='" + belong_to + '\'' +
                ", dep='" + dep + '\'' +
                ", phonePar='" + phonePar + '\'' +
                ", phonePrice='" + phonePrice + '\'' +
                '}';
    }
}
