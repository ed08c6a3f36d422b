/*
 * Name and id are fixed in the constructor and have no setters. The constructor takes the name
 * before the id, which is the reverse of the page's "id&name" order, so a caller splitting an
 * entry must swap the two.
 */
package com.solronix.business.domain;

import java.io.Serializable;

/**
 * An optional package added to a white card's main package: the page hands back "id&name" entries.
 */
public class OptionalPackageInfoDomain implements Serializable {
    private String packageName;
    private String packageId;

    public OptionalPackageInfoDomain(String packageName, String packageId) {
        this.packageName = packageName;
        this.packageId = packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageId() {
        return packageId;
    }
}
