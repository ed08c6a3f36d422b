/*
 * Request body for opening a card, extending HttpReqBase with the customer's identity details,
 * document images, card type, activation mode, optional device identifiers for the combined
 * device-card type, product choices and a token. Every field is set in one twenty-argument
 * constructor, after which single fields can be changed through setters. cardGenre is the only
 * int; every other code, such as papersType, openMode and selectMode, travels as a String, and no
 * value is checked here. toString prints every field in one line.
 */
package com.solronix.business.domain;

import com.solronix.business.domain.http.HttpReqBase;

/**
 * 开卡Request
 */
public class HttpUserProfileCardDomain extends HttpReqBase {
    /**
     * 卡号
     */
    private String cardNumber;
    /**
     * 电话号码
     */
    private String phoneNumber;
    /**
     * 用户姓名
     */
    private String userName;
    /**
     * 证件类型	1身份证,2户口本,3通行证,4工作证
     */
    private String papersType;
    /**
     * 证件号码
     */
    private String papersCode;
    /**
     * 用户地址
     */
    private String userAddress;
    /**
     * 机卡合一或定制卡有效期
     */
    private String deadLine;
    /**
     * 开卡类型	1,标卡;2,定制卡;3,定制卡(节日版);4,定制卡(品牌版); 5,机卡合一
     */
    private int cardGenre;
    /**
     * 标卡或定制卡激活方式:1,浏览器激活;2,vpn激活;3,代理点激活; 4,微信二维码激活; 机卡合一时:1,push拨号,2,速拨+机卡合一
     */
    private String openMode;
    /**
     * 是否198号码选择:0，否；1，是
     */
    private String selectMode;
    /**
     * 机卡合一SN号
     */
    private String devSN;
    /**
     * 机卡合一:设备的MAC
     */
    private String devMacAddr;
    /**
     * 备注
     */
    private String note;
    /**
     * 选购产品
     */
    private String productIds;
    /**
     * 产品名称
     */
    private String productNames;
    /**
     * 证件背面
     */
    private String backImage;
    /**
     * 头像
     */
    private String avatarImage;
    /**
     * 证件正面
     */
    private String papersImage;
    /**
     * 补充照片
     */
    private String fourthImage;
    /**
     * token
     */
    private String token;


    /**
     * @param cardNumber    卡号
     * @param phoneNumber   电话号码
     * @param userName      用户姓名
     * @param papersType    证件类型	1身份证,2户口本,3通行证,4工作证
     * @param papersCode    证件号码
     * @param userAddress   用户地址
     * @param papersImage   证件正面
     * @param backImage     证件背面
     * @param avatarImage   头像
     * @param token         token
     * @param cardGenre     开卡类型 1,标卡;2,定制卡;3,定制卡(节日版);4,定制卡(品牌版); 5,机卡合一
     * @param openMode      标卡或定制卡激活方式:1,浏览器激活;2,vpn激活;3,代理点激活;
     *                      4,微信二维码激活; 机卡合一时:1,push拨号,2,速拨+机卡合一
     * @param devSN         机卡合一SN号
     * @param devMacAddr    机卡合一设备MAC地址
     * @param selectMode    是否198号码选择:0，否；1，是
     * @param note          备注
     * @param deadLine      机卡合一或定制卡有效期:例如:2012-01-01
     * @param fourthImage   补充照片
     * @param productIds    选购产品
     * @param productNames  产品名称
     */
    public HttpUserProfileCardDomain(String cardNumber, String phoneNumber, String userName, String papersType, String papersCode,
                                     String userAddress, String papersImage, String backImage, String avatarImage, String token,
                                     int cardGenre, String openMode, String devSN, String devMacAddr, String selectMode,
                                     String note, String deadLine, String fourthImage, String productIds, String productNames) {
        // Parameters arrive in a different order from the field declarations: papersImage,
        // backImage and avatarImage follow userAddress, then token, cardGenre, openMode, devSN,
        // devMacAddr, selectMode, note, deadLine, fourthImage, productIds and productNames.
        // Nineteen of the twenty are String, so swapping two of them by position still compiles
        // and stores each value in the wrong field.
        this.cardNumber = cardNumber;
        this.phoneNumber = phoneNumber;
        this.userName = userName;
        this.papersType = papersType;
        this.papersCode = papersCode;
        this.userAddress = userAddress;
        // Each assignment targets its own field, so the order of these lines has no effect on the
        // result.
        this.papersImage = papersImage;
        this.token = token;
        // cardGenre decides how openMode is read: with cardGenre 1 to 4, openMode "1" means
        // browser activation, but with cardGenre 5 the same "1" means push dialing.
        this.cardGenre = cardGenre;
        this.openMode = openMode;
        this.avatarImage = avatarImage;
        // devSN and devMacAddr are stored whatever cardGenre is; nothing here clears them for the
        // non-device card types.
        this.devSN = devSN;
        this.devMacAddr = devMacAddr;
        this.backImage = backImage;
        this.selectMode = selectMode;
        this.note = note;
        // deadLine is kept as text and never parsed, so any format passes through.
        this.deadLine = deadLine;
        this.fourthImage = fourthImage;
        this.productIds = productIds;
        this.productNames = productNames;
    }

    public String getBackImage() {
        return backImage;
    }

    public void setBackImage(String backImage) {
        this.backImage = backImage;
    }

    /**
     * No range is enforced on the type code, so a value such as 0 or 6 is returned exactly as
     * stored.
     */
    public int getCardGenre() {
        return cardGenre;
    }

    /**
     * The setter leaves openMode untouched, so changing cardGenre after construction also changes
     * the meaning of the stored openMode code.
     */
    public void setCardGenre(int cardGenre) {
        this.cardGenre = cardGenre;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * papersImage, backImage, avatarImage and fourthImage hold whatever string the caller passed;
     * nothing here loads, encodes or checks image data.
     */
    public String getPapersImage() {
        return papersImage;
    }

    public void setPapersImage(String papersImage) {
        this.papersImage = papersImage;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPapersType() {
        return papersType;
    }

    public void setPapersType(String papersType) {
        this.papersType = papersType;
    }

    public String getPapersCode() {
        return papersCode;
    }

    public void setPapersCode(String papersCode) {
        this.papersCode = papersCode;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    /**
     * Read together with getCardGenre; the string alone does not say which activation table
     * applies.
     */
    public String getOpenMode() {
        return openMode;
    }

    public void setOpenMode(String openMode) {
        this.openMode = openMode;
    }

    public String getAvatarImage() {
        return avatarImage;
    }

    public void setAvatarImage(String avatarImage) {
        this.avatarImage = avatarImage;
    }

    public String getDevSN() {
        return devSN;
    }

    public void setDevSN(String devSN) {
        this.devSN = devSN;
    }

    public String getDevMacAddr() {
        return devMacAddr;
    }

    public void setDevMacAddr(String devMacAddr) {
        this.devMacAddr = devMacAddr;
    }

    /**
     * A String, so callers compare it with "1" via equals rather than as a number.
     */
    public String getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(String selectMode) {
        this.selectMode = selectMode;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDeadLine() {
        return deadLine;
    }

    public void setDeadLine(String deadLine) {
        this.deadLine = deadLine;
    }

    public String getFourthImage() {
        return fourthImage;
    }

    public void setFourthImage(String fourthImage) {
        this.fourthImage = fourthImage;
    }

    /**
     * productIds and productNames are separate strings with no link kept between them; updating
     * one leaves the other as it was.
     */
    public String getProductIds() {
        return productIds;
    }

    public void setProductIds(String productIds) {
        this.productIds = productIds;
    }

    public String getProductNames() {
        return productNames;
    }

    public void setProductNames(String productNames) {
        this.productNames = productNames;
    }

    @Override
    public String toString() {
        // Starts with token and then follows declaration order, emitting all twenty fields, image
        // strings included, with null values shown as 'null'.
        return "HttpUserProfileCardDomain{" +
                "token='" + token + '\'' +
                ", cardNumber='" + cardNumber + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", userName='" + userName + '\'' +
                ", papersType='" + papersType + '\'' +
                ", paper4sCode='" + papersCode + '\'' +
                ", userAddress='" + userAddress + '\'' +
                ", deadLine='" + deadLine + '\'' +
                ", cardGenre=" + cardGenre +
                ", openMode='" + openMode + '\'' +
                ", selectMode='" + selectMode + '\'' +
                ", devSN='" + devSN + '\'' +
                ", devMacAddr='" + devMacAddr + '\'' +
                ", note='" + note + '\'' +
                ", productIds='" + productIds + '\'' +
                ", productNames='" + productNames + '\'' +
                ", backImage='" + backImage + '\'' +
                ", avatarImage='" + avatarImage + '\'' +
                ", papersImage='" + papersImage + '\'' +
                ", fourthImage='" + fourthImage + '\'' +
                '}';
    }
}
