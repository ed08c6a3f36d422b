/*
 * Holds a response payload made of an order number, three lists of mode strings and two single
 * mode strings, all with plain accessors. Each list setter stores the caller's ArrayList
 * reference, and the matching getter returns that same instance. So if the caller adds to a list
 * after calling setModes, the change shows up in later getModes results. Any list that was never
 * set stays null.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;
import java.util.ArrayList;

public class HttpUploadUserInfoNewParamDomain implements Serializable{
    /**
     * Null until setMilitaryIdModes is called. toString then prints it as null without brackets.
     */
    private ArrayList<String> militaryIdModes;
    private String orderNo;
    private ArrayList<String> modes;
    private ArrayList<String> passportModes;
    private String photoMode;
    private String picsIsNeededMode;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }


    /**
     * Returns the stored list itself, not a copy, so callers that change it also change this
     * object's state.
     */
    public ArrayList<String> getModes() {

        return modes;
    }

    public void setModes(ArrayList<String> modes) {
        this.modes = modes;
    }

    public ArrayList<String> getMilitaryIdModes() {
        return militaryIdModes;
    }

    public void setMilitaryIdModes(ArrayList<String> militaryIdModes) {
        this.militaryIdModes = militaryIdModes;
    }

    public ArrayList<String> getPassportModes() {
        return passportModes;
    }

    public void setPassportModes(ArrayList<String> passportModes) {
        this.passportModes = passportModes;
    }

    public String getPhotoMode() {
        return photoMode;
    }

    public void setPhotoMode(String photoMode) {
        this.photoMode = photoMode;
    }

    public String getPicsIsNeededMode() {
        return picsIsNeededMode;
    }

    public void setPicsIsNeededMode(String picsIsNeededMode) {
        this.picsIsNeededMode = picsIsNeededMode;
    }

    /**
     * Strings are printed in quotes and lists use ArrayList's bracket form. For example, modes
     * holding "1" and "2" prints modes=[1, 2], and an unset list prints modes=null.
     */
    @Override
    public String toString() {
        return "HttpUploadUserInfoNewParamDomain{" +
                "militaryIdModes=" + militaryIdModes +
                ", orderNo='" + orderNo + '\'' +
                ", modes=" + modes +
                ", passportModes=" + passportModes +
                ", photoMode='" + photoMode + '\'' +
                ", picsIsNeededMode='" + picsIsNeededMode + '\'' +
                '}';
    }
}
