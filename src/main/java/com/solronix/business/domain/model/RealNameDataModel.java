/*
 * Holds the data for one phone-number flow: order and phone number, a pwd value, ID card fields,
 * device identifiers, paths of captured photos, the mode used for each capture, a deadline string
 * and a timing value. Each setter stores its argument unchecked, and each getter returns it, so
 * callers can fill fields in any order and must handle nulls. No serialVersionUID is declared, so
 * the JVM derives one from the class shape, and adding or removing a field changes it.
 */
package com.solronix.business.domain.model;

import java.io.Serializable;

public class RealNameDataModel implements Serializable {
    /**
     * orderNo starts null here, unlike the "0" default in FormalCardDataModel and
     * WhiteCardDataModel, so callers cannot assume it holds a value.
     */
    private String orderNo;        // 订单号

    private String phoneNo;             // 号码
    /**
     * pwd has no default and starts null; this model has no cardNo field.
     */
    private String pwd;

    private String idCardName;            // 身份证名称
    private String idCardNo;              // 身份证号码
    private String idCardAddr;            // 身份证地址

    private String devSN;                             // 设备序列号
    private String devMac;                              // 设备mac

    private String avatarPath;                        // 头像路径
    private String posPhotoPath;                     // 手持身份证正面照路径
    private String posHandPhotoPath;            // 手持证照路径
    private String negPhotoPath;                     // 手持身份证反面照路径

    private boolean hasInput = false;                 // 是否手动输入

    /**
     * The four mode fields start as the empty string, so their getters return "" rather than null
     * until set.
     */
    private String currIdCardMode ="";          // 身份证采集算法
    private String currPosPhotoMode ="";        // 正面照采集算法
    private String currPosHandPhotoMode ="";    // 手持证照采集算法
    private String currNegPhotoMode ="";        // 反面照采集算法

    /**
     * deadLine has no default and reads null until setDeadLine is called.
     */
    private String deadLine;

    /**
     * reqTime reads 0 until set, and setReqTime stores any long as given.
     */
    private long reqTime;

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

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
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

    public String getPosHandPhotoPath() {
        return posHandPhotoPath;
    }

    /**
     * posHandPhotoPath and currPosHandPhotoMode are set separately, and nothing keeps the two in
     * step.
     */
    public void setPosHandPhotoPath(String posHandPhotoPath) {
        this.posHandPhotoPath = posHandPhotoPath;
    }

    public String getNegPhotoPath() {
        return negPhotoPath;
    }

    public void setNegPhotoPath(String negPhotoPath) {
        this.negPhotoPath = negPhotoPath;
    }

    public boolean isHasInput() {
        return hasInput;
    }

    /**
     * hasInput starts false, so isHasInput reports false until a caller sets it.
     */
    public void setHasInput(boolean hasInput) {
        this.hasInput = hasInput;
    }

    public String getCurrIdCardMode() {
        return currIdCardMode;
    }

    public void setCurrIdCardMode(String currIdCardMode) {
        this.currIdCardMode = currIdCardMode;
    }

    public String getCurrPosPhotoMode() {
        return currPosPhotoMode;
    }

    public void setCurrPosPhotoMode(String currPosPhotoMode) {
        this.currPosPhotoMode = currPosPhotoMode;
    }

    public String getCurrPosHandPhotoMode() {
        return currPosHandPhotoMode;
    }

    public void setCurrPosHandPhotoMode(String currPosHandPhotoMode) {
        this.currPosHandPhotoMode = currPosHandPhotoMode;
    }

    public String getCurrNegPhotoMode() {
        return currNegPhotoMode;
    }

    public void setCurrNegPhotoMode(String currNegPhotoMode) {
        this.currNegPhotoMode = currNegPhotoMode;
    }

    public String getDeadLine() {
        return deadLine;
    }

    public void setDeadLine(String deadLine) {
        this.deadLine = deadLine;
    }

    public long getReqTime() {
        return reqTime;
    }

    public void setReqTime(long reqTime) {
        this.reqTime = reqTime;
    }

}
