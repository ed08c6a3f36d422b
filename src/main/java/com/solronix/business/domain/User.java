/*
 * Serializable holder for the current user's login credentials, device details, account balances
 * and customer profile, kept mostly as strings. Values arrive field by field through the setters,
 * or in bulk through setUserDomain. setUserDomain copies the customer profile part of an
 * HttpUserDomain response and leaves credentials, device, balance, document and contact fields as
 * they were. toString renders almost every field into one line.
 */
package com.solronix.business.domain;

import com.solronix.business.domain.http.HttpUserDomain;

import java.io.Serializable;

/**
 * 当前用户用户所属信息
 */
public class User implements Serializable {

    /**
     * Fields initialised to "" read back as an empty string rather than null until a setter or
     * setUserDomain replaces them.
     */
    private String userId = "";// 用户ID
    private String password = "";// 密码
    private String cityCode = "";// 城市code
    /**
     * No initialiser, so it is null until setDepartmentId is called. Neither setUserDomain nor
     * toString touches it.
     */
    private String departmentId;

    private String osversion = "";// OS版本
    private String net = "";// 网络
    private String appVersion = "";// App版本
    private String phoneType = "";// 手机型号
    /**
     * Boxed Integer, so it reads null until set, unlike the String fields that start as "".
     */
    private Integer osType;// 操作系统

    private String curMonthFee = "";// 当前账户余额
    private String remainFee = "";// 帐户余额
    /**
     * Unlike the two balance fields above, it has no "" default and reads null until set.
     */
    private String acctBalanceFee;//可用余额

    private String custName = "";// 客户名称 CustName
    private String customerType = "";// 客户类型 CustomerType
    private String customerTypeName = "";// 客户类型名称 CustomerTypeName
    private String brandIndName = "";// 客户品牌名称 BrandIndName
    private String custServiceGrade = "";// 客户等级 CustServiceGrade
    private String serviceStartDate = "";// 入网日期 ServiceStartDate
    private String documentsType = "";// 证件类型 DocumentsType
    private String documentsId = "";// 证件号码 DocumentsId
    private String custManager = "";// 客户经理 CustManager
    private String managerPhone = "";// 经理电话 ManagerPhone
    private String hcustKindName = "";// 客户性质 HcustKindName
    private String hcustPropsName = "";// 客户类别 HcustPropsName

    /**
     * Starts at 0. It is set only through setUpdateTime, and toString leaves it out.
     */
    private long updateTime;

    private String email = "";// 电子邮箱
    private String authCode = "";// 认证码



    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getOsversion() {
        return osversion;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public String getNet() {
        return net;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public Integer getOsType() {
        return osType;
    }

    public void setOsType(Integer osType) {
        this.osType = osType;
    }

    public String getCurMonthFee() {
        return curMonthFee;
    }

    public void setCurMonthFee(String curMonthFee) {
        this.curMonthFee = curMonthFee;
    }

    public String getRemainFee() {
        return remainFee;
    }

    public void setRemainFee(String remainFee) {
        this.remainFee = remainFee;
    }

    public String getAcctBalanceFee() {
        return acctBalanceFee;
    }

    public void setAcctBalanceFee(String acctBalanceFee) {
        this.acctBalanceFee = acctBalanceFee;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getCustomerTypeName() {
        return customerTypeName;
    }

    public void setCustomerTypeName(String customerTypeName) {
        this.customerTypeName = customerTypeName;
    }

    public String getBrandIndName() {
        return brandIndName;
    }

    public void setBrandIndName(String brandIndName) {
        this.brandIndName = brandIndName;
    }

    public String getCustServiceGrade() {
        return custServiceGrade;
    }

    public void setCustServiceGrade(String custServiceGrade) {
        this.custServiceGrade = custServiceGrade;
    }

    public String getServiceStartDate() {
        return serviceStartDate;
    }

    public void setServiceStartDate(String serviceStartDate) {
        this.serviceStartDate = serviceStartDate;
    }

    public String getDocumentsType() {
        return documentsType;
    }

    public void setDocumentsType(String documentsType) {
        this.documentsType = documentsType;
    }

    public String getDocumentsId() {
        return documentsId;
    }

    public void setDocumentsId(String documentsId) {
        this.documentsId = documentsId;
    }

    public String getCustManager() {
        return custManager;
    }

    public void setCustManager(String custManager) {
        this.custManager = custManager;
    }

    public String getManagerPhone() {
        return managerPhone;
    }

    public void setManagerPhone(String managerPhone) {
        this.managerPhone = managerPhone;
    }

    public String getHcustKindName() {
        return hcustKindName;
    }

    public void setHcustKindName(String hcustKindName) {
        this.hcustKindName = hcustKindName;
    }

    public String getHcustPropsName() {
        return hcustPropsName;
    }

    public void setHcustPropsName(String hcustPropsName) {
        this.hcustPropsName = hcustPropsName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * 设置用户详细信息
     */
    public void setUserDomain(HttpUserDomain userDomain) {
        // A null argument leaves every field unchanged. A non-null argument must carry a non-null
        // data object, because data is dereferenced without a check.
        if (userDomain != null) {
            // Copies eleven customer profile fields, overwriting cityCode as well. userId,
            // password, device, balance, document, email and authCode fields keep their current
            // values. A null in the response replaces the "" default with null.
            custName = userDomain.data.custName;
            cityCode = userDomain.data.cityCode;
            custServiceGrade = userDomain.data.custServiceGrade;
            customerType = userDomain.data.customerType;
            serviceStartDate = userDomain.data.serviceStartDate;
            custManager = userDomain.data.custManager;
            managerPhone = userDomain.data.managerPhone;
            hcustKindName = userDomain.data.hcustKindName;
            hcustPropsName = userDomain.data.hcustPropsName;
            brandIndName = userDomain.data.brandIndName;
            customerTypeName = userDomain.data.customerTypeName;
        }
    }

    @Override
    public String toString() {
        // Includes every field except departmentId and updateTime, including password and
        // authCode. Null fields appear as the text "null".
        return "User [userId=" + userId + ", password=" + password
                + ", cityCode=" + cityCode + ", osversion=" + osversion
                + ", net=" + net + ", appVersion=" + appVersion
                + ", phoneType=" + phoneType + ", osType=" + osType
                + ", curMonthFee=" + curMonthFee + ", remainFee=" + remainFee
                + ", acctBalanceFee=" + acctBalanceFee + ", custName="
                + custName + ", customerType=" + customerType
                + ", customerTypeName=" + customerTypeName + ", brandIndName="
                + brandIndName + ", custServiceGrade=" + custServiceGrade
                + ", serviceStartDate=" + serviceStartDate + ", documentsType="
                + documentsType + ", documentsId=" + documentsId
                + ", custManager=" + custManager + ", managerPhone="
                + managerPhone + ", hcustKindName=" + hcustKindName
                + ", hcustPropsName=" + hcustPropsName + ", email=" + email
                + ", authCode =" + authCode + "]";
    }

}
