/*
 * Pairs one card face value with its count, both as strings, as listed in PersonalDataDomain's
 * sale info.
 */
package com.solronix.business.domain;

import java.io.Serializable;

public class FaceValue implements Serializable {
    /**
     * 面值
     */
    private String parvalue;
    /**
     * 数量
     */
    private String nums;

    /**
     * getFace and setFace read and write the parvalue field.
     */
    public String getFace() {
        return parvalue;
    }

    public void setFace(String parvalue) {
        this.parvalue = parvalue;
    }

    public String getNums() {
        return nums;
    }

    public void setNums(String nums) {
        this.nums = nums;
    }
}
