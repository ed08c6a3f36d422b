/*
 * Holds one recharge activity as public fields, filled by either constructor or set directly, and
 * answers questions about the recharge cards it accepts. isSupportCardType and getCardTypeCount
 * both read the comma-separated cardType string. The two length getters map a card type code (1 to
 * 4) to fixed limits for card number and card password. Each returns 0 for any other code.
 */
package com.solronix.business.domain;

import android.text.TextUtils;

import com.solronix.business.domain.http.HttpReqBase;

/**
 * 充值活动
 */
public class RechargeActionDomain extends HttpReqBase {

    /**
     * Card type codes. isSupportCardType compares them with the numbers in cardType, and the
     * length getters use them as switch keys.
     */
    public static final int CARDTYPE_CMCC = 1;
    public static final int CARDTYPE_UNICOM = 2;
    public static final int CARDTYPE_TELECOM = 3;
    public static final int CARDTYPE_EXPERIENCE = 4;

    /**
     * Per-type length limits, read only by getCardIdMaxLength and getCardPasswordLength.
     */
    private final int CMCC_CARD_ID_MAX_LEN = 17;
    private final int CMCC_CARD_PASSWORD_MAX_LEN = 18;
    private final int UNICOM_CARD_ID_MAX_LEN = 15;
    private final int UNICOM_CARD_PASSWORD_MAX_LEN = 19;
    private final int TELECOM_CARD_ID_MAX_LEN = 19;
    private final int TELECOM_CARD_PASSWORD_MAX_LEN = 18;
    private final int EXPERIENCE_CARD_ID_MAX_LEN = 6;
    private final int EXPERIENCE_CARD_PASSWORD_MAX_LEN = 16;
    public String id;// 活动ID
    public String activityName;// 活动名称
    public String expTime;// 赠送金额有限期
    public String effTime;// 活动有效期
    public String introduction;// 活动描述
    public String cardType;// 充值卡类型，多个卡类型以“,”分割
    public String createTime;// 活动创建时间
    public int actType;// 活动类型
    public int channelId;// 使用该活动可以进行充值的通道ID
    public int rechAmount;// 充值金额
    public int giftAmount;// 赠送金额
    public int acctAmount;// 到账金额

    public int type;

    public RechargeActionDomain() {

    }

    /**
     * Leaves expTime, effTime, introduction and createTime null, and giftAmount and acctAmount 0.
     */
    public RechargeActionDomain(String id, String activityName, int channelId, int rechAmount, String cardType, int actType) {
        this.id = id;
        this.activityName = activityName;
        this.channelId = channelId;
        this.rechAmount = rechAmount;
        this.cardType = cardType;
        this.actType = actType;
    }

    public RechargeActionDomain(String id, String activityName, String expTime, String effTime, int channelId, int giftAmount, int rechAmount, int acctAmount, String introduction, String cardType, String createTime, int actType) {
        this.id = id;
        this.activityName = activityName;
        this.expTime = expTime;
        this.effTime = effTime;
        this.channelId = channelId;
        this.giftAmount = giftAmount;
        this.rechAmount = rechAmount;
        this.acctAmount = acctAmount;
        this.introduction = introduction;
        this.cardType = cardType;
        this.createTime = createTime;
        this.actType = actType;
    }


    /**
     * 判断是否支持该类型的充值卡
     */
    public boolean isSupportCardType(int type) {
        // Stays false, so a null or empty cardType, no match, or a parse failure all give false.
        boolean flag = false;
        if (!TextUtils.isEmpty(cardType)) {
            // For example, "1,3" splits to ["1","3"], so type 3 matches on the second element and
            // returns true.
            String[] arr = cardType.split(",");
            // parseInt throws on any piece that is not a plain integer. With "1, 3", type 1 still
            // returns true at the first piece, but type 3 reaches " 3", throws, and ends in the
            // catch, which returns false.
            try {
                for (int i = 0; i < arr.length; i++) {

                    if (Integer.parseInt(arr[i]) == type) {

                        return true;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                return flag;
            }

        }

        return flag;
    }

    /**
     * 获取支持的充值卡类型数量
     */
    public int getCardTypeCount() {
        // Stays 0 when cardType is null or empty.
        int count = 0;
        if (!TextUtils.isEmpty(cardType)) {
            // Counts the pieces without parsing them. String.split drops trailing empty pieces, so
            // "1,3," counts 2 but "1,,3" counts 3.
            String[] arr = cardType.split(",");
            return arr.length;
        }

        return count;
    }

    /**
     * 获取该类型充值卡的卡号最大长度
     */
    public int getCardIdMaxLength(int cardType) {
        int len = 0;
        // Any code outside 1 to 4 matches no case and leaves len at 0.
        switch (cardType) {
            case CARDTYPE_CMCC:
                len = CMCC_CARD_ID_MAX_LEN;
                break;
            case CARDTYPE_TELECOM:
                len = TELECOM_CARD_ID_MAX_LEN;
                break;
            case CARDTYPE_UNICOM:
                len = UNICOM_CARD_ID_MAX_LEN;
                break;
            case CARDTYPE_EXPERIENCE:
                len = EXPERIENCE_CARD_ID_MAX_LEN;
                break;

        }
        return len;
    }

    /**
     * 获取该类型充值卡的卡密长度
     */
    public int getCardPasswordLength(int cardType) {
        int len = 0;
        // Same mapping as getCardIdMaxLength, but with the password limits. Unknown codes give 0.
        switch (cardType) {
            case CARDTYPE_CMCC:
                len = CMCC_CARD_PASSWORD_MAX_LEN;
                break;
            case CARDTYPE_TELECOM:
                len = TELECOM_CARD_PASSWORD_MAX_LEN;
                break;
            case CARDTYPE_UNICOM:
                len = UNICOM_CARD_PASSWORD_MAX_LEN;
                break;
            case CARDTYPE_EXPERIENCE:
                len = EXPERIENCE_CARD_PASSWORD_MAX_LEN;
                break;
        }
        return len;
    }
}
