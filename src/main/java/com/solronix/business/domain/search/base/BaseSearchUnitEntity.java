/*
 * Java deserialization runs no field initializers for a Serializable class, so the transient
 * fields come back null; the getters rebuild the two containers on the first read after that.
 */
package com.solronix.business.domain.search.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of everything the contact search can list. It carries the per-unit search state: the
 * pinyin units the matcher works on, the Chinese characters it matched and the key that matched
 * the number. The state is transient, so it is neither put in JSON nor carried through an Intent,
 * and the getters recreate the containers when they are missing.
 */
public abstract class BaseSearchUnitEntity implements Serializable {

    private transient List<String> pinyinUnits = new ArrayList<>();
    private transient StringBuffer chineseKeyWord = new StringBuffer();
    /**
     * Not rebuilt like the containers, so it reads null until setSearchKey is called.
     */
    private transient String searchKey;

    /**
     * Returns the live list, so a caller fills or clears it in place.
     */
    public List<String> getPinyinUnits() {
        if (pinyinUnits == null) {
            pinyinUnits = new ArrayList<>();
        }
        return pinyinUnits;
    }

    /**
     * Never null, because the search empties it in place with delete().
     */
    public StringBuffer getChineseKeyWord() {
        if (chineseKeyWord == null) {
            chineseKeyWord = new StringBuffer();
        }
        return chineseKeyWord;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }
}
