/*
 * Response wrapper adding a list of CollectBalanceInfo entries, returned as stored and possibly
 * null.
 */
package com.solronix.business.domain.http;

import java.util.ArrayList;

public class HttpCollectBalanceInfo extends HttpBase {

    /**
     * Package access, so code in the same package can read or replace it directly.
     */
    ArrayList<CollectBalanceInfo> collectBalanceInfo;

    public ArrayList<CollectBalanceInfo> getCollectBalanceInfo() {
        return collectBalanceInfo;
    }

    public void setCollectBalanceInfo(ArrayList<CollectBalanceInfo> collectBalanceInfo) {
        this.collectBalanceInfo = collectBalanceInfo;
    }
}
