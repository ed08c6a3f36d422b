/*
 * Decides whether a search key hits a name, first as plain text and then through per-character
 * pinyin readings, and appends the matched span of the name for highlighting. match fills the
 * caller's unit list when needed, then tries matchFrom at every start position. matchFrom walks
 * the units recursively, using up the key as it goes.
 */
package com.solronix.business.tools.search;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.List;
import java.util.Locale;

/**
 * Matches a search key against a name by its characters or their pinyin: "王", "wang", "wangxm",
 * "wxm" and "wangx" all find 王小明. Each character's pinyin (a unit; other characters stand for
 * themselves) is worked out once into the given list. The characters that matched are appended to
 * the key-word buffer, for highlighting.
 */
public class PinyinMatcher {

    /**
     * Lower case, no tone marks and v for ü, so the readings compare directly with the lower-cased
     * key.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static boolean match(List<String> pinyinUnits, String name, String key, StringBuffer chineseKeyWord) {
        if (name == null || key == null || key.trim().isEmpty()) {
            return false;
        }
        String search = key.trim().toLowerCase(Locale.ROOT);
        // Plain match ignoring case: key "Li" in "Lily" appends "Li" and skips pinyin altogether.
        if (name.toLowerCase(Locale.ROOT).contains(search)) {
            int start = name.toLowerCase(Locale.ROOT).indexOf(search);
            chineseKeyWord.append(name, start, start + search.length());
            return true;
        }
        // An empty list is filled on first use; after that its size equals the name's length and
        // the readings are reused.
        if (pinyinUnits.size() != name.length()) {
            pinyinUnits.clear();
            for (int i = 0; i < name.length(); i++) {
                pinyinUnits.add(toPinyin(name.charAt(i)));
            }
        }
        // Trace for 王小明 and "wxm": the units are wang, xiao and ming; from 0, w takes wang by its
        // first letter, x takes xiao likewise, and m begins ming, so end is 2 and all three
        // characters are appended.
        for (int start = 0; start < pinyinUnits.size(); start++) {
            int end = matchFrom(pinyinUnits, start, search);
            if (end >= 0) {
                chineseKeyWord.append(name, start, end + 1);
                return true;
            }
        }
        return false;
    }

    /**
     * The index of the last unit the key reaches when matched from unit i, or -1. Each unit is
     * taken whole, by its first letter, or (the last one) by a beginning.
     */
    private static int matchFrom(List<String> units, int i, String key) {
        if (i >= units.size()) {
            return -1;
        }
        String unit = units.get(i);
        if (unit.isEmpty() || unit.charAt(0) != key.charAt(0)) {
            return -1;
        }
        if (unit.startsWith(key)) {
            return i;
        }
        // Takes the whole unit and goes on with the rest of the key, e.g. "wangx" goes on as "x"
        // against xiao. The rest can't be empty, since a key equal to the unit has already
        // returned above.
        if (key.startsWith(unit)) {
            int end = matchFrom(units, i + 1, key.substring(unit.length()));
            if (end >= 0) {
                return end;
            }
        }
        // Otherwise only the first letter is taken; a one-letter key ends the match at this unit.
        return key.length() > 1 ? matchFrom(units, i + 1, key.substring(1)) : i;
    }

    private static String toPinyin(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (readings != null && readings.length > 0) {
                return readings[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // the format above is a valid combination
        }
        // With no reading, the character stands for itself in lower case, so letters and digits
        // match as typed.
        return String.valueOf(Character.toLowerCase(c));
    }
}
