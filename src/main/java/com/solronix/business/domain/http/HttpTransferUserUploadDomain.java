/*
 * Carries a user's identity upload tied to a transactionId: document details, image references,
 * device identifiers, openMode, selectMode and a token. The constructor sets all thirteen own
 * fields from string arguments, and each setter replaces one field. The reqTimestamp field
 * inherited from HttpReqBase is not set by the constructor. There is no toString override, so
 * printing an instance gives Object's default class-and-hash text rather than the field values.
 */
package com.solronix.business.domain.http;

/**
 * Description: 导出用户信息上传实体
 */
public class HttpTransferUserUploadDomain extends HttpReqBase{

    // 必须，第三方流
    private String transactionId;
    // 方式（11上门、12代办、13线上）
    private String openMode;

    /**
     * Written only through the constructor or setToken, and stored unchanged.
     */
    private String token;

    private String userName;
    //必须，证件类型（1居民身份证、2军人身份证、3港澳通行证/身份证、4户口簿、5护照）
    private String papersType;
    // 必须，证件号码
    private String papersCode;
    // 地址
    private String userAddress;
    // 必须，证件图片
    private String papersImage;
    // 必须，生活照
    private String avatarImage;
    // 必须，设备序列号
    private String devSN;
    //设备Mac地址
    private String devMacAddr;
    //港澳通行证反面照
    private String backImage;
    // 选号方式
    private String selectMode;



    /**
     * All thirteen arguments are String, so the compiler cannot catch two swapped positions.
     * transactionId is the ninth argument and openMode the tenth, even though both fields are
     * declared first. backImage comes seventh, after papersImage, and selectMode comes last. Null
     * arguments are stored without any check.
     */
    public HttpTransferUserUploadDomain (String token,String userName,String papersType, String papersCode, String userAddress,
                                         String papersImage,  String backImage, String avatarImage, String transactionId, String openMode, String devSN, String devMacAddr,String selectMode){
        this.token = token;
        this.userName = userName;
        this.userAddress = userAddress;
        this.papersType = papersType;
        this.papersCode = papersCode;
        this.papersImage = papersImage;
        this.transactionId = transactionId;
        this.openMode = openMode;
        this.avatarImage = avatarImage;
        this.devSN = devSN;
        this.devMacAddr = devMacAddr;
        this.backImage = backImage;
        this.selectMode = selectMode;
    }

    public String getBackImage() {
        return backImage;
    }

    public void setBackImage(String backImage) {
        this.backImage = backImage;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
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


    public String getPapersImage() {
        return papersImage;
    }

    public void setPapersImage(String papersImage) {
        this.papersImage = papersImage;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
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
}
