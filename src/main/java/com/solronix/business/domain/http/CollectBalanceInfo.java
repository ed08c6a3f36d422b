/*
 * Balance in fen, as a long. Screens show fen divided by 100, so a collectBalance of 12345 appears
 * as 123.45.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 下级部门归集钱包余额: 部门与余额(分)。
 */
public class CollectBalanceInfo implements Serializable {
    private String depId;
    private String depName;
    private long collectBalance;

    public String getDepId() {
        return depId;
    }

    public String getDepName() {
        return depName;
    }

    public long getCollectBalance() {
        return collectBalance;
    }
}
