/*
 * Holds a payment order received over HTTP, with merchant and order identifiers, amount,
 * signature, version and a payment URL. Only payUrl and Amount have accessors, and Amount is
 * exposed as getRechAmount and setRechAmount. toString writes the other seven fields as a
 * JSON-shaped string.
 */
package com.solronix.business.domain;

import com.solronix.business.domain.http.HttpBase;

@SuppressWarnings("WeakerAccess")
public class YiLianOrder extends HttpBase {
    private String MerchantId;
    private String TradeTime;
    private String MerchOrderId;
    private String OrderId;
    private String Amount;
    private String Sign;
    private String Version;
    private String payUrl;


    public YiLianOrder() {
    }

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getRechAmount() {
        return Amount;
    }

    public void setRechAmount(String rechAmount) {
        Amount = rechAmount;
    }



    @Override
    public String toString() {
        // Inserts each value between quotes without escaping and leaves out payUrl. A null field
        // comes out as "null" inside quotes, not as JSON null.
        return "{" +
                "\"Amount\": \""+ Amount +
                "\",\"MerchOrderId\": \""+ MerchOrderId +
                "\",\"MerchantId\": \""+ MerchantId +
                "\",\"Sign\": \""+ Sign +
                "\",\"OrderId\": \""+ OrderId +
                "\",\"TradeTime\": \""+ TradeTime +
                "\",\"Version\": \""+ Version +
                "\"}";
    }
}
