/*
 * Holds what a white-card activation or transfer collects: order, phone and card numbers, ID card
 * fields, one main package and a list of optional packages, device identifiers, photo paths with
 * the mode used for each, a timing value and a validity date. Unlike FormalCardDataModel,
 * RealNameDataModel and TransUserDataModel, it also carries package data. Setters store their
 * arguments unchecked, and getters return the stored objects, so fields may be filled in any
 * order. No serialVersionUID is declared, so adding or removing a field changes the one the JVM
 * derives.
 */
package com.solronix.business.domain.model;

import com.solronix.business.domain.OptionalPackageInfoDomain;
import com.solronix.business.domain.PackageInfoDomain;

import java.io.Serializable;
import java.util.List;

/**
 * @Description : 白卡激活、白卡过户各种实名制信息
 */
public class WhiteCardDataModel implements Serializable {
    /**
     * orderNo starts as "0", so getOrderNo returns null only if null was passed to setOrderNo.
     */
    private String orderNo = "0";        // 订单号
    private String phoneNo;             // 号码
    private String cardNo;              // 卡号
    private String idCardName; // 身份证名称
    private String idCardNo; // 身份证号码
    private String idCardAddr; // 地址

    // 主套餐信息
    private PackageInfoDomain packageInfoDomain;
    // 可选包列表
    private List<OptionalPackageInfoDomain> optionalPackageInfoDomainList;

    /**
     * devSN and devMac are plain strings set separately, and nothing checks their format.
     */
    private String devSN; // 设备序列号
    private String devMac; // 设备mac

    private String avatarPath; // 头像路径
    private String posPhotoPath; // 手持身份证正面照路径
    private String posHandPhotoPath; // 手持证照路径
    private String negPhotoPath; // 手持身份证反面照路径

    private boolean hasInput = false; // 是否手动输入

    /**
     * The four mode fields start as the empty string and pair with the photo paths above; setting
     * a path does not touch its mode.
     */
    private String currIdCardMode = ""; // 身份证采集算法
    private String currPosPhotoMode = ""; // 正面照采集算法
    private String currPosHandPhotoMode = ""; // 手持证照采集算法
    private String currNegPhotoMode = ""; // 反面照采集算法


    /**
     * reqTime is 0 until set, and any long is stored as given.
     */
    private long reqTime;

    /**
     * deadLine starts as the empty string, so an unset validity date reads as "" rather than null.
     */
    private String deadLine = ""; // 号码有效期

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getIdCardName() {
        return idCardName;
    }

    public void setIdCardName(String idCardName) {
        this.idCardName = idCardName;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public String getIdCardAddr() {
        return idCardAddr;
    }

    public void setIdCardAddr(String idCardAddr) {
        this.idCardAddr = idCardAddr;
    }

    public PackageInfoDomain getPackageInfoDomain() {
        return packageInfoDomain;
    }

    /**
     * Stores the PackageInfoDomain reference as given and accepts null. Later changes to that
     * object show through getPackageInfoDomain.
     */
    public void setPackageInfoDomain(PackageInfoDomain packageInfoDomain) {
        this.packageInfoDomain = packageInfoDomain;
    }

    public List<OptionalPackageInfoDomain> getOptionalPackageInfoDomainList() {
        return optionalPackageInfoDomainList;
    }

    /**
     * Keeps the caller's list itself, not a copy, so adding to or clearing that list later changes
     * what getOptionalPackageInfoDomainList returns. The field is null until this runs, so readers
     * must handle both null and an empty list.
     */
    public void setOptionalPackageInfoDomainList(List<OptionalPackageInfoDomain>
                                                         optionalPackageInfoDomainList) {
        this.optionalPackageInfoDomainList = optionalPackageInfoDomainList;
    }

    public String getDevSN() {
        return devSN;
    }

    public void setDevSN(String devSN) {
        this.devSN = devSN;
    }

    public String getDevMac() {
        return devMac;
    }

    public void setDevMac(String devMac) {
        this.devMac = devMac;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getPosPhotoPath() {
        return posPhotoPath;
    }

    public void setPosPhotoPath(String posPhotoPath) {
        this.posPhotoPath = posPhotoPath;
    }

    public String getNegPhotoPath() {
        return negPhotoPath;
    }

    public void setNegPhotoPath(String negPhotoPath) {
        this.negPhotoPath = negPhotoPath;
    }

    /**
     * hasInput starts false and changes only through setHasInput.
     */
    public boolean isHasInput() {
        return hasInput;
    }

    public void setHasInput(boolean hasInput) {
        this.hasInput = hasInput;
    }

    public String getCurrIdCardMode() {
        return currIdCardMode;
    }

    public void setCurrIdCardMode(String currIdCardMode) {
        this.currIdCardMode = currIdCardMode;
    }

    public String getCurrNegPhotoMode() {
        return currNegPhotoMode;
    }

    public void setCurrNegPhotoMode(String currNegPhotoMode) {
        this.currNegPhotoMode = currNegPhotoMode;
    }

    public String getCurrPosPhotoMode() {
        return currPosPhotoMode;
    }

    public void setCurrPosPhotoMode(String currPosPhotoMode) {
        this.currPosPhotoMode = currPosPhotoMode;
    }

    public String getPosHandPhotoPath() {
        return posHandPhotoPath;
    }

    public void setPosHandPhotoPath(String posHandPhotoPath) {
        this.posHandPhotoPath = posHandPhotoPath;
    }

    public String getCurrPosHandPhotoMode() {
        return currPosHandPhotoMode;
    }

    public void setCurrPosHandPhotoMode(String currPosHandPhotoMode) {
        this.currPosHandPhotoMode = currPosHandPhotoMode;
    }

    public long getReqTime() {
        return reqTime;
    }

    public void setReqTime(long reqTime) {
        this.reqTime = reqTime;
    }

    public String getDeadLine() {
        return deadLine;
    }

    public void setDeadLine(String deadLine) {
        this.deadLine = deadLine;
    }
}
