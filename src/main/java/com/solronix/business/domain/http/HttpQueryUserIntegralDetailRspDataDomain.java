/*
 * Read-only page holder; getList returns the stored list itself, which is null when no list was
 * set, so callers check before iterating.
 */
package com.solronix.business.domain.http;

import com.solronix.business.domain.UserIntegralDetailDomain;
import java.io.Serializable;
import java.util.List;

/**
 * 信用积分详情的一页。
 */
public class HttpQueryUserIntegralDetailRspDataDomain implements Serializable {
    private List<UserIntegralDetailDomain> list;

    public List<UserIntegralDetailDomain> getList() {
        return list;
    }
}
