/*
 * Staff member record used both as contact data and as a contact-search unit, since it extends the
 * search base and so carries that base's transient matching state. The two constructors fill every
 * field but credit, which has only a getter and so stays null unless set reflectively.
 * getVCardString builds a card from the current fields on each call, so setter changes show in the
 * next card.
 */
package com.solronix.business.domain.http.contacts;

import com.solronix.business.domain.search.base.BaseSearchUnitEntity;

/**
 * One staff member. The field names are the JSON keys of the contact lists and of the user info
 * staff object. Every field is null until set.
 */
public class StaffContact extends BaseSearchUnitEntity {
    private String staffName;
    private String staffNo;
    private String phoneNumber;
    private String post;
    private String gender;
    private String photoUrl;
    private String departmentName;
    private String departmentId;
    /**
     * Only the user info response carries it.
     */
    private String credit;

    /**
     * Leaves every field null; the setters fill it afterwards.
     */
    public StaffContact() {
    }

    /**
     * Takes values as given, without trimming or null checks; credit stays null.
     */
    public StaffContact(String staffName, String staffNo, String phoneNumber, String post,
                        String gender, String photoUrl, String departmentName, String departmentId) {
        this.staffName = staffName;
        this.staffNo = staffNo;
        this.phoneNumber = phoneNumber;
        this.post = post;
        this.gender = gender;
        this.photoUrl = photoUrl;
        this.departmentName = departmentName;
        this.departmentId = departmentId;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public String getStaffNo() {
        return staffNo;
    }

    public void setStaffNo(String staffNo) {
        this.staffNo = staffNo;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getCredit() {
        return credit;
    }

    /**
     * The contact as vCard 3.0 text, used when a contact card is shared by SMS, chat or another
     * app. The name line is always written; the number, department and post lines only when set.
     */
    public String getVCardString() {
        // A fresh builder on each call, so nothing is cached between calls.
        StringBuilder card = new StringBuilder();
        card.append("BEGIN:VCARD\n");
        card.append("VERSION:3.0\n");
        // A null name gives an empty FN value rather than the text "null", which StringBuilder
        // would otherwise append.
        card.append("FN:").append(staffName == null ? "" : staffName).append("\n");
        // Null and empty strings are both skipped. Example: name "Li", phoneNumber "123",
        // departmentName "" and post null give the lines BEGIN:VCARD, VERSION:3.0, FN:Li,
        // TEL;TYPE=CELL:123 and END:VCARD.
        if (phoneNumber != null && phoneNumber.length() > 0) {
            card.append("TEL;TYPE=CELL:").append(phoneNumber).append("\n");
        }
        if (departmentName != null && departmentName.length() > 0) {
            card.append("ORG:").append(departmentName).append("\n");
        }
        if (post != null && post.length() > 0) {
            card.append("TITLE:").append(post).append("\n");
        }
        // No line break after the END line, unlike every line before it.
        card.append("END:VCARD");
        return card.toString();
    }
}
