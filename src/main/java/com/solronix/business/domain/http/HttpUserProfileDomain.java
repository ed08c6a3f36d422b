/*
 * Carries a customer information submission: card and phone numbers, name, document details, image
 * references, randomKey, token, cardGenre, device identifiers, openMode and selectMode. The
 * constructor takes fifteen arguments, fourteen strings plus the int cardGenre, and sets every own
 * field except papersType. papersType starts as "1" from its initializer and changes only through
 * setPapersType. The reqTimestamp field inherited from HttpReqBase is not set here, and toString
 * prints all sixteen own fields.
 */
package com.solronix.business.domain.http;

/**
 * Description: 客户信息提交
 */

public class HttpUserProfileDomain extends HttpReqBase{

    //族群  0:虚拟号码办理,1:正常办理
    private int cardGenre;

    /**
     * These accessors work on backImage, which is declared further down. Java allows fields to be
     * declared anywhere in the class body.
     */
    public String getBackImage() {
        return backImage;
    }

    public void setBackImage(String backImage) {
        this.backImage = backImage;
    }


    /**
     * An int, so its default is 0 and it cannot be null. The constructor always assigns it, and no
     * range check is done, so any int value is kept.
     */
    public int getCardGenre() {
        return cardGenre;
    }

    public void setCardGenre(int cardGenre) {
        this.cardGenre = cardGenre;
    }

    /**
     * papersType is not a parameter, so every new instance keeps "1" until setPapersType is called
     * afterward. cardGenre is the eleventh argument and the only int, so passing a String there
     * will not compile. Swapping any two of the String arguments, such as papersImage and
     * backImage, still compiles.
     */
    public HttpUserProfileDomain(String cardNumber, String phoneNumber, String userName, String papersCode, String userAddress,
                                 String papersImage, String backImage, String avatarImage, String randomKey, String token, int cardGenre, String openMode, String devSN, String devMacAddr,String selectMode){
        this.cardNumber = cardNumber;
        this.phoneNumber = phoneNumber;
        this.userName = userName;
        this.papersCode = papersCode;
        this.userAddress = userAddress;
        this.papersImage = papersImage;
        this.randomKey = randomKey;
        this.token = token;
        this.cardGenre = cardGenre;
        this.openMode = openMode;
        this.avatarImage = avatarImage;
        this.devSN = devSN;
        this.devMacAddr = devMacAddr;
        this.backImage = backImage;
        this.selectMode = selectMode;
    }

    /**
     * The token field these accessors use is declared below them. The constructor sets it from its
     * tenth argument.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    //卡号或者身份证 非必须
    private String cardNumber;
    // 号码
    private String phoneNumber;
    // 姓名
    private String userName;

    //必须，证件类型（1居民身份证、2军人身份证、3港澳通行证、4户口簿、5护照）
    private String papersType = "1";
    // 必须，证件号码
    private String papersCode;
    // 地址
    private String userAddress;
    // 必须，证件图片
    private String papersImage;

    //港澳通行证反面
    private String backImage;
    // 随机数，用于补全客户信息，非必须
    private String randomKey;
    // 令牌
    private String token;
    //开户方式
    private String openMode;
    //必须，生活照
    private String avatarImage;
    //必须，设备序列号
    private String devSN;
    //设备Mac地址 非必须
    private String devMacAddr;
    //选号方式 1自主选、2导客、3预约
    private String selectMode;


    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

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

    public String getRandomKey() {
        return randomKey;
    }

    public void setRandomKey(String randomKey) {
        this.randomKey = randomKey;
    }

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

    public String getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(String selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Fields print in declaration order. Strings are quoted and cardGenre is not, so a value of 1
     * appears as cardGenre=1.
     */
    @Override
    public String toString() {
        return "HttpUserProfileDomain{" +
                "cardNumber='" + cardNumber + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", userName='" + userName + '\'' +
                ", papersType='" + papersType + '\'' +
                ", papersCode='" + papersCode + '\'' +
                ", userAddress='" + userAddress + '\'' +
                ", papersImage='" + papersImage + '\'' +
                ", randomKey='" + randomKey + '\'' +
                ", token='" + token + '\'' +
                ", cardGenre=" + cardGenre +
                ", openMode='" + openMode + '\'' +
                ", avatarImage='" + avatarImage + '\'' +
                ", devSN='" + devSN + '\'' +
                ", devMacAddr='" + devMacAddr + '\'' +
                ", backImage='" + backImage + '\'' +
                ", selectMode='" + selectMode + '\'' +
                '}';
    }
}
