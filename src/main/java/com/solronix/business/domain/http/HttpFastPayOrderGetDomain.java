/*
 * A request body that implements Serializable directly instead of extending HttpReqBase, and names
 * its fields in snake_case. The constructor takes ten Strings in a fixed order with no getters, so
 * a swapped pair compiles silently; recharge_num comes last.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 19付转账下单请求: 金额(两位小数)、银行渠道、卡号、预留手机号、账户类型与属性、户名、身份证号、充值号码。
 */
public class HttpFastPayOrderGetDomain implements Serializable {
    private String token;
    /**
     * The amount as text with two decimals, for example "100.00"; the "0.00" DecimalFormats
     * produce this shape.
     */
    private String order_amt;
    private String pc_id;
    private String card_no;
    private String phone;
    private String acct_type;
    private String acct_attr;
    private String acct_name;
    private String id_card;
    private String recharge_num;

    public HttpFastPayOrderGetDomain(String token, String order_amt, String pc_id, String card_no, String phone,
                                     String acct_type, String acct_attr, String acct_name, String id_card,
                                     String recharge_num) {
        this.token = token;
        this.order_amt = order_amt;
        this.pc_id = pc_id;
        this.card_no = card_no;
        this.phone = phone;
        this.acct_type = acct_type;
        this.acct_attr = acct_attr;
        this.acct_name = acct_name;
        this.id_card = id_card;
        this.recharge_num = recharge_num;
    }
}
