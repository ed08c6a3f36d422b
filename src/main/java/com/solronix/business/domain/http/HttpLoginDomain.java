/*
 * Login response extending HttpBase with nine string fields and a nested SpecVersionDomain. Every
 * field is a plain bean property with an unchecked getter and setter, so any of them may be null
 * when the response omits it. toString lists each field in declaration order, quoting the string
 * values, but leaves out the inherited code and msg.
 */
package com.solronix.business.domain.http;

public class HttpLoginDomain extends HttpBase {
    private String tmsi;
    private String state;
    private String randomKey;
    private String cityCode;
    private String departmentId;
    private String isSignAgreement;
    /**
     * Here data is a plain string, unlike the typed data payload on most other HttpBase responses
     * in this package.
     */
    private String data;
    private String a;
    private String b;
    /**
     * Nested object that is null unless set and is printed through its own toString.
     */
    private SpecVersionDomain specVersion;

    public String getTmsi() {
        return tmsi;
    }

    public void setTmsi(String tmsi) {
        this.tmsi = tmsi;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRandomKey() {
        return randomKey;
    }

    public void setRandomKey(String randomKey) {
        this.randomKey = randomKey;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getIsSignAgreement() {
        return isSignAgreement;
    }

    public void setIsSignAgreement(String isSignAgreement) {
        this.isSignAgreement = isSignAgreement;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    public SpecVersionDomain getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(SpecVersionDomain specVersion) {
        this.specVersion = specVersion;
    }

    @Override
    public String toString() {
        // A null string field prints as 'null' in quotes, so it cannot be told apart from the
        // literal text null.
        return "HttpLoginDomain{" +
                "tmsi='" + tmsi + '\'' +
                ", state='" + state + '\'' +
                ", randomKey='" + randomKey + '\'' +
                ", cityCode='" + cityCode + '\'' +
                ", departmentId='" + departmentId + '\'' +
                ", isSignAgreement='" + isSignAgreement + '\'' +
                ", data='" + data + '\'' +
                ", a='" + a + '\'' +
                ", b='" + b + '\'' +
                ", specVersion=" + specVersion +
                '}';
    }
}
