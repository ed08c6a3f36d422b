/*
 * A base data class extending HttpBase that records a type tag at construction and implements raw
 * Comparable. compareTo returns 0 for every argument, so all instances rank as equal. A stable
 * sort, such as Collections.sort, leaves a list of them in its original order.
 */
package com.solronix.business.domain.http;

/**
 * 数据基类，请求数据实体、接收到的数据实体等应继承此类
 */

public class StructBaseDomain extends HttpBase implements Comparable {
    /**
     * Public and not final, so the tag set by the constructor can be reassigned later.
     */
    public String structType;

    /**
     * 新建一个实体，设置实体类型
     *
     * @param structType
     */
    public StructBaseDomain(String structType) {
        this.structType = structType;
    }

    @Override
    public String toString() {
        return "StructBaseDomain [structType=" + structType + "]";
    }

    /**
     * Ignores the argument and returns 0, so no ordering is ever defined by structType or any
     * other field.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
