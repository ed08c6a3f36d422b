package com.solronix.business.domain;

import java.io.Serializable;

/**
 * 城市
 */
public class CityDomain implements Serializable {

    /**
     * 城市代码
     */
    public String c;
    /**
     * 城市名称
     */
    public String n;
}
