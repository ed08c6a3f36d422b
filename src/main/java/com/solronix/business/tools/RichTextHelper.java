/*
 * Renders message text that contains [#...#] link tags, where a tag body is either "desc@url" or a
 * bare url. parseUrlTags is the shared scanner and returns each tag's start, end and raw text.
 * setTextWithImageSpans covers each tag with an image of its description next to the url icon,
 * plus a click span that opens the url in CommonWebActivity. stripUrlTags turns the same tags into
 * plain text.
 */
package com.solronix.business.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.web.CommonWebActivity;
import com.solronix.business.widget.TextViewFixTouchConsume;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 消息富文本帮助类
 */
public class RichTextHelper {

    public static void setTextWithImageSpans(Context context, TextView textView, String content, boolean container) {
        List<Map<String, Object>> urls = parseUrlTags(content);
        SpannableString text = new SpannableString(content);
        for (Map<String, Object> url : urls) {
            try {

                Drawable drawable = context.getResources().getDrawable(R.drawable.url);
                if (drawable == null) continue;

                int drawableWidth, drawableHeight;
                int textSize = spToPx(context, 16);
                drawableHeight = textSize;
                drawableWidth = (int) ((float) textSize / drawable.getIntrinsicHeight() * drawable.getIntrinsicWidth());
                drawable.setBounds(0, 0, drawableWidth, drawableHeight);

                String _url = (String) url.get("url");
                String[] desc_url = _url.split("@");
                String desc = "", realUrl = "";
                if (desc_url.length > 1) {
                    desc = desc_url[0].split("\\[#")[1];
                    realUrl = desc_url[1].split("#\\]")[0];
                } else {
                    String _desc_url = desc_url[0].split("\\[#")[1].split("#\\]")[0];
                    desc = "";
                    realUrl = _desc_url;
                }

                // The image and the click span cover the same [start, end) range, so tapping the
                // picture follows the link.
                text.setSpan(new ImageSpan(context, createTextBitmap(context, desc), ImageSpan.ALIGN_BASELINE),
                        (Integer) url.get("start"),
                        (Integer) url.get("end"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new UrlClickSpan(context, realUrl), (Integer) url.get("start"),
                        (Integer) url.get("end"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
        }
        textView.setText(text);
        // ClickableSpan receives taps only when a link-aware movement method is installed on the
        // TextView.
        textView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
    }

    //转换sp为px
    public static int spToPx(Context context, float sp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 15sp at a scale of 1.5 gives
        // 22.5 + 0.5, which is 23.
        return (int) (context.getResources().getDisplayMetrics().scaledDensity * sp + 0.5f);
    }

    public static String stripUrlTags(String content) {
        List<Map<String, Object>> urls = parseUrlTags(content);
        String text = "";
        int last = 0;
        // Text between tags is copied unchanged and each tag adds the part before "@". For
        // example, "see [#Docs@u#] now" becomes "see Docs now".
        for(Map<String, Object> url: urls) {
            String _url = (String)url.get("url");
            text += content.substring(last, (Integer) url.get("start"));
            last = (Integer) url.get("end");
            String[] desc_url = _url.split("@");
            if (desc_url.length > 0) {
                text += desc_url[0].split("\\[#")[1];
            }
        }
        text += content.substring(last);
        return text;
    }

    public static List<Map<String, Object>> parseUrlTags(String s) {
        // The reluctant .*? makes each match end at the first "#]" after its "[#", so adjacent
        // tags come back separately.
        Pattern pattern = Pattern.compile("\\[#.*?#\\]");
        Matcher matcher = pattern.matcher(s);
        boolean result = matcher.find();

        List<Map<String, Object>> urls = new ArrayList<>();
        while (result) {
            Map<String, Object> url = new HashMap<>();
            // Get the starting position of the text found
            int startIndex = matcher.start();
            // Get the ending position of the text found
            int endIndex = matcher.end();
            String tag = matcher.group();

            url.put("start", startIndex);
            url.put("end", endIndex);
            url.put("url", tag);
            urls.add(url);
            // find(int) resets the matcher and searches again from the previous tag's closing "]".
            // A match needs a fresh "[#", so returned tags never overlap.
            result = matcher.find(matcher.end() - 1);
        }

        return urls;
    }

    /**
     * The bitmap is as wide as the measured label plus the icon and as tall as the icon. The blue
     * 14dp text sits on a 16dp baseline. An empty label yields just the icon.
     */
    private static Bitmap createTextBitmap(Context context, String label) {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.url);
        Paint textPaint = new Paint();
        float scale = DisplayUtils.dpToPx(context,14);
        textPaint.setColor(Color.BLUE);//文字颜色
        textPaint.setTextSize(scale);//文字大小

        Bitmap newBitmap = Bitmap.createBitmap((int)textPaint.measureText(label) + bmp.getWidth(),
                bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasCur = new Canvas(newBitmap);
        // 先画文字，再在文字右侧画图标
        canvasCur.drawText(label, 0, DisplayUtils.dpToPx(context, 16f), textPaint);
        canvasCur.drawBitmap(bmp, (int)textPaint.measureText(label), 0, null);
        return newBitmap;
    }

    /**
     * Holds the target url for one tag. A click opens it in CommonWebActivity under the "url"
     * extra.
     */
    private static class UrlClickSpan extends ClickableSpan {
        private Context context;
        private String url;

        public UrlClickSpan(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            //去除超连接的下划线
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent webIntent = new Intent (context, CommonWebActivity.class);
            webIntent.putExtra("url", url);
            // 以新任务启动页面
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The NEW_TASK flag set above lets this start work from a non-Activity Context as well
            // as an Activity.
            context.startActivity(webIntent);
        }
    }
}
