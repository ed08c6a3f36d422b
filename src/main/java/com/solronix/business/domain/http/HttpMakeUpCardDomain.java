package com.solronix.business.domain.http;

/**
 * 补卡返回包: the number, the new card, the charge, and the kind and reason of the change.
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
