/*
 * Upload request for a new user, carrying seventeen string fields: name, address, paper type and
 * code, four image strings, device serial and MAC address, phone number, password, two mode
 * selectors, a note and a deadline. One long constructor sets every field, and each can be
 * replaced later through its setter. Nothing is validated or converted, so null and empty strings
 * pass straight through. toString prints every field.
 */
package com.solronix.business.domain.http;

public class HttpNewTransUserUploadDomain extends HttpReqBase {
    private String token;
    private String userName;
    private String userAddress;// 详细地址
    /**
     * papersType is a free-form string paired with papersCode; no type codes are defined or
     * checked here.
     */
    private String papersType;
    private String papersCode;// 证件号码
    private String papersImage;
    /**
     * Kept as free text; no set of allowed modes is enforced here, and the same holds for
     * selectMode.
     */
    private String openMode;
    private String avatarImage;
    private String devSN;
    private String devMacAddr;
    /**
     * Declared after devMacAddr here, but it comes seventh in the constructor, right after
     * papersImage.
     */
    private String backImage;
    private String selectMode;
    private String fourthImage;
    private String phoneNumber;
    private String password;
    private String note;
    /**
     * deadLine is a string, so its date format is whatever the caller supplies; it is never
     * parsed.
     */
    private String deadLine;


    /**
     * Parameter order differs from field declaration order, and all seventeen parameters are
     * Strings, so a swapped argument still compiles. The fifth argument becomes userAddress, the
     * sixth papersImage and the seventh backImage, though backImage is declared eleventh. Match
     * arguments by position against this signature, not against the field list.
     */
    public HttpNewTransUserUploadDomain(String token, String userName, String papersType, String papersCode, String userAddress, String papersImage, String backImage, String avatarImage, String openMode,
                                        String devSN, String devMacAddr, String selectMode, String fourthImage, String phoneNumber, String password, String note, String deadLine) {
        super();
        // Each assignment names its field explicitly, so the mismatch between parameter order and
        // field order does not misplace values.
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
        this.fourthImage = fourthImage;
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.note = note;
        this.deadLine = deadLine;
    }

    /**
     * Accessors follow no fixed order; each one simply reads or replaces one field with no checks.
     */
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

    public String getFourthImage() {
        return fourthImage;
    }

    public void setFourthImage(String fourthImage) {
        this.fourthImage = fourthImage;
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

    @Override
    public String toString() {
        // Prints under the name HttpRealNameUserUploadDomain rather than this class's name, so
        // search logs for that label. Fields appear in an order unlike the declarations, with the
        // images last.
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
                ", fourthImage='" + fourthImage + '\'' +
                ", avatarImage='" + avatarImage + '\'' +
                '}';
    }
}
