/*
 * Carries one customer's real-name upload as plain string fields: identity document details, image
 * references, device identifiers, account choices and a token. The constructor fills all seventeen
 * own fields at once from positional arguments, and the getters and setters then read or replace
 * single fields. The public reqTimestamp field comes from HttpReqBase, and the constructor leaves
 * it unset. No value is checked or converted, so nulls, empty strings and unlisted codes are all
 * stored exactly as given.
 */
package com.solronix.business.domain.http;

/**
 * Description: 客户实名信息上传
 */

public class HttpRealNameUserUploadDomain extends HttpReqBase {


    /**
     * Arguments are positional and all are String, so two swapped arguments still compile and land
     * in the wrong fields. The order here differs from the field declaration order: backImage is
     * seventh, right after papersImage, and thirdImage comes between selectMode and phoneNumber.
     * The assignment order has no effect, because each line writes a different field.
     */
    public HttpRealNameUserUploadDomain(String token, String userName, String papersType, String papersCode, String userAddress,
                                        String papersImage, String backImage, String avatarImage, String openMode, String devSN, String devMacAddr,
                                        String selectMode, String thirdImage, String phoneNumber, String password, String note, String deadLine) {
        this.token = token;
        this.userName = userName;
        this.userAddress = userAddress;
        this.papersType = papersType;
        this.papersCode = papersCode;
        this.papersImage = papersImage;
        this.openMode = openMode;
        this.avatarImage = avatarImage;
        this.devSN = devSN;
        this.devMacAddr = devMacAddr;
        this.backImage = backImage;
        this.selectMode = selectMode;
        this.thirdImage = thirdImage;
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.note = note;
        this.deadLine = deadLine;

    }

    /**
     * These accessors work on the backImage field, which is declared further down with the other
     * fields. Java allows a field to be declared anywhere in the class body, so the position has
     * no effect here.
     */
    public String getBackImage() {
        return backImage;
    }

    public void setBackImage(String backImage) {
        this.backImage = backImage;
    }


    /**
     * Set only by the constructor or by setToken. It has no default, so it stays null when a null
     * argument is passed.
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
    // 必须，开户方式（11上门、12代办、13线上）
    private String openMode;
    // 必须，生活照
    private String avatarImage;
    // 必须，设备序列号
    private String devSN;
    //设备Mac地址 非必须
    private String devMacAddr;
    //港澳通行证反面照
    private String backImage;
    // 选号方式：1自主选、2导客 3预约
    private String selectMode;

    /**
     * Like the other image fields, this is an opaque string. In toString it is printed between
     * backImage and avatarImage.
     */
    private String thirdImage;

    private String phoneNumber;

    private String password;

    private String note;

    /**
     * Kept as raw text. No date parsing or format check is done here, so any string is accepted.
     */
    private String deadLine;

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

    public String getThirdImage() {
        return thirdImage;
    }

    public void setThirdImage(String thirdImage) {
        this.thirdImage = thirdImage;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    /**
     * Fields are printed in an order that matches neither the declarations nor the constructor, so
     * read them by label rather than by position. Each value sits in single quotes, so a null note
     * prints as note='null', which looks the same as the text "null".
     */
    @Override
    public String toString() {
        return "HttpRealNameUserUploadDomain{" +
                "token='" + token + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", password='" + password + '\'' +
                ", userName='" + userName + '\'' +
                ", papersType='" + papersType + '\'' +
                ", papersCode='" + papersCode + '\'' +
                ", userAddress='" + userAddress + '\'' +
                ", devSN='" + devSN + '\'' +
                ", devMacAddr='" + devMacAddr + '\'' +
                ", deadLine='" + deadLine + '\'' +
                ", openMode='" + openMode + '\'' +
                ", selectMode='" + selectMode + '\'' +
                ", note='" + note + '\'' +
                ", papersImage='" + papersImage + '\'' +
                ", backImage='" + backImage + '\'' +
                ", thirdImage='" + thirdImage + '\'' +
                ", avatarImage='" + avatarImage + '\'' +
                '}';
    }
}
