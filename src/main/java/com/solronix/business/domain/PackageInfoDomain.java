/*
 * Name, id and fee type are fixed in the constructor and have no setters. The constructor order
 * differs from the page text "id&name&feeType": for "12&Basic&1" the call is new
 * PackageInfoDomain("Basic", "12", "1").
 */
package com.solronix.business.domain;

import java.io.Serializable;

/**
 * The main package chosen for a white card: the package page hands back "id&name&feeType".
 */
public class PackageInfoDomain implements Serializable {
    private String packageName;
    private String packageId;
    private String feeType;

    public PackageInfoDomain(String packageName, String packageId, String feeType) {
        this.packageName = packageName;
        this.packageId = packageId;
        this.feeType = feeType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getFeeType() {
        return feeType;
    }
}
