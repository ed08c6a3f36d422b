/*
 * Finds bracketed emoji codes such as "[smile]" in a string and turns those known to the emoji
 * cache into image spans drawn over the code text in a TextView. setText fills a view and passes
 * it to setTextFace, which sizes each drawable by a width and height mode and attaches a
 * VerticalImageSpan. getFaces lists the same codes without rendering them. Sizes default to the
 * line height that getFontHeight computes from the view's text size.
 */
package com.solronix.business.im.widget.keyboard.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.solronix.business.im.widget.keyboard.cache.EmojisCache;
import com.solronix.business.im.widget.keyboard.entity.EmojiEntity;
import com.solronix.business.im.widget.keyboard.view.VerticalImageSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiRexgexUtils {

    /**
     * 获取文本的行高
     *
     * @param textView
     *            TextView
     * @return int
     */
    public static int getFontHeight(TextView textView) {
        // Measures with a fresh Paint at the view's text size, so only the size affects the
        // result, not the view's typeface; bottom minus top is rounded up, e.g. top -20.3 and
        // bottom 5.1 give 26.
        Paint paint = new Paint();
        paint.setTextSize(textView.getTextSize());
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.bottom - fm.top);
    }

    public static boolean setText(Context context, TextView v, String text) {
        // 先设置文本
        v.setText(text);
        // Reads the text back from the view so the builder starts from what the view holds;
        // clearing spans leaves only the emoji spans added next.
        CharSequence charSequence = v.getText();
        // 将 CharSequence 对象生成 Spannable的对象
        SpannableStringBuilder sp = new SpannableStringBuilder(charSequence);
        sp.clearSpans();
        // Passing -2 for both sizes makes each emoji a square of the current line height.
        boolean result = setTextFace(context, v, text, sp, -2, -2);
        v.setText(sp);
        return result;
    }

    /**
     * 无动态变化的表情
     * @param context
     * @param v
     * @param text
     * @param sp
     * @param w 表情图片高度（-2 字体高度，-1 图片高度，其他值为手动指定高度）
     * @param h 表情图片宽度（同上）
     * @param <T>
     * @return
     */
    public static <T extends TextView> boolean setTextFace(Context context, T v, String text, Object sp, int w, int h) {
        boolean hasFace = false;
        int fontHeight;
        // Font height is measured only when w is -2 and a view is given; otherwise fontHeight
        // takes h.
        if (w == -2 && v != null) {
            fontHeight = getFontHeight(v);
        } else {
            fontHeight = h;
        }
        if (EmojisCache.getInstance(context).getAllEmojiEntities(context) != null) {
            // Matches a bracketed run of ASCII letters, digits or CJK ideographs. The key keeps
            // its brackets, and a match counts only when the cache holds an entity whose desc
            // equals that key.
            String regex = "\\[[a-zA-Z0-9\\u4e00-\\u9fa5]+\\]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            if (null != matcher) {
                while (matcher.find()) {
                    int start = matcher.start();
                    int end = matcher.end();
                    String key = text.substring(start, end).toString();
                    EmojiEntity emojiEntity = EmojisCache.getInstance(context).getAllEmojiEntities(context).get(key);
                    if (emojiEntity != null && !TextUtils.isEmpty(emojiEntity.getDesc()) && emojiEntity.getDesc().equals(key)) {

                        Drawable drawable = context.getResources().getDrawable(KeyboardUtils.getResouceID(context, emojiEntity.getFileName(), "drawable"));
                        if (drawable != null) {
                            // The right edge comes from h and the bottom from w. For each, -1
                            // means the drawable's intrinsic size, -2 means fontHeight, and any
                            // other value is used as pixels.
                            drawable.setBounds(0, 0, h == -1 ? drawable.getIntrinsicHeight() : h == -2 ? fontHeight : h, w == -1 ? drawable.getIntrinsicWidth() : w == -2 ? fontHeight : w);
                            VerticalImageSpan imgSpan = new VerticalImageSpan(drawable);
                            // Spans are set only on a SpannableStringBuilder, yet hasFace is still
                            // set for any other sp, so the result reports matched emojis rather
                            // than applied spans.
                            if (sp instanceof SpannableStringBuilder) {
                                ((SpannableStringBuilder) sp).setSpan(imgSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            hasFace = true;
                        }
                    }
                }
            }
        }
        return hasFace;
    }

    public static String[] getFaces(String input) {
        /*
         * 正则表达式说明： \\[ 和 \\] 用于匹配[]，提取[]内的字母、数字或汉字
         * 要匹配的字符串样式类似于："前面是一堆文字[51]就喜将[77]经历比作人间烟火，不是花开陌上" 那么就可以解析出"[51]" ,"[77]"
         */
        String p = "\\[[a-zA-Z0-9\\u4e00-\\u9fa5]+\\]";
        Pattern pattern = Pattern.compile(p);
        Matcher matcher = pattern.matcher(input);
        List<String> result = new ArrayList<>();

        // Collects matches in text order with their brackets, keeping duplicates; input with no
        // codes yields an empty array.
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result.toArray(new String[result.size()]);
    }
}
