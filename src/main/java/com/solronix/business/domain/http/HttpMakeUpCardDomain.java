/*
 * Read-only replacement-card response: five text fields with getters and no setters, so each stays
 * null unless set reflectively; charge is text, so any arithmetic on it needs parsing first.
 */
package com.solronix.business.domain.http;

/**
 * 补卡返回包: 号码、新卡号、费用、补卡类型与原因。
 */
public class HttpMakeUpCardDomain extends HttpBase {
    private String phoneNumber;
    private String cardNumber;
    private String charge;
    private String changeKind;
    private String changeReason;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCharge() {
        return charge;
    }

    public String getChangeKind() {
        return changeKind;
    }

    public String getChangeReason() {
        return changeReason;
    }
}
