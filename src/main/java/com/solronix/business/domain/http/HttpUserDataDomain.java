/*
 * Holds a customer profile as eleven public String fields, each with a getter and setter. Because
 * the fields are public, code can read or write them directly or through the accessors, and both
 * routes touch the same storage. None of the fields has an initializer, so each stays null until
 * it is assigned. There is no toString override.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 用户个人信息返回类
 */
public class HttpUserDataDomain  implements Serializable{
    public String custName;//客户姓名
    public String cityCode;//营业城市编码
    public String custServiceGrade;//客户信用等级
    /**
     * This field is separate from customerTypeName, declared below. Setting one does not change
     * the other.
     */
    public String customerType;//客户类型
    /**
     * Stored as text with no date parsing, so its format is whatever the sender supplies.
     */
    public String serviceStartDate;//入网日期
    public String custManager;//专属客户经理
    public String managerPhone;//客户经理电话

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCustServiceGrade() {
        return custServiceGrade;
    }

    public void setCustServiceGrade(String custServiceGrade) {
        this.custServiceGrade = custServiceGrade;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getServiceStartDate() {
        return serviceStartDate;
    }

    public void setServiceStartDate(String serviceStartDate) {
        this.serviceStartDate = serviceStartDate;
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

    public String getBrandIndName() {
        return brandIndName;
    }

    public void setBrandIndName(String brandIndName) {
        this.brandIndName = brandIndName;
    }

    public String getCustomerTypeName() {
        return customerTypeName;
    }

    public void setCustomerTypeName(String customerTypeName) {
        this.customerTypeName = customerTypeName;
    }

    /**
     * These four fields are declared after their accessors. Without initializers, their position
     * in the class has no effect on behavior.
     */
    public String hcustKindName;//客户区分
    public String hcustPropsName;//客户属性
    public String brandIndName;//品牌
    public String customerTypeName;//客户类型
}
