/*
 * Serializable row pairing a year, kept as text, with its list of per-price consume details.
 * Nothing is parsed here, and consumeDetail stays null until set.
 */
package com.solronix.business.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 代理消费排名的一项: 年份与各面值的消费明细。
 */
public class ConcernDepConsume implements Serializable {
    private String years;
    private List<ConsumeDetailDomain> consumeDetail;

    public String getYears() {
        return years;
    }

    public void setYears(String years) {
        this.years = years;
    }

    public List<ConsumeDetailDomain> getConsumeDetail() {
        return consumeDetail;
    }

    public void setConsumeDetail(List<ConsumeDetailDomain> consumeDetail) {
        this.consumeDetail = consumeDetail;
    }
}
