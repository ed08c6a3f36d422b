/*
 * Draws the text with a private Paint instead of TextView's own rendering. onDraw works out the
 * usable width, has wrapText break the string into lines by measured character width (not at word
 * boundaries) and moves the baseline down after each line.
 */
package com.solronix.business.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 自定义 textview使其效果两端对齐
 */
public class JustifyTextView extends TextView {

    private Paint paint = new Paint();

    public JustifyTextView(Context context) {
        this(context, null);
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JustifyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaint();
    }

    /**
     * Color and size are copied only here, so later setTextColor or setTextSize calls do not
     * change the drawn text.
     */
    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setColor(getTextColors().getDefaultColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(getTextSize());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * super.onDraw is never called, so TextView's gravity, ellipsizing and spans are not applied;
     * only the plain string is painted.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float textOriginX = getPaddingLeft();
        // This is a baseline, so the first line sits one full text height below the top padding.
        float textOriginY = textHeight + getPaddingTop();

        String text = getText().toString();
        // Leaves 30 px free beyond both paddings; e.g. a 400 px view with 10 px padding on each
        // side wraps at 350.
        int measureText = getWidth() - 30 - getPaddingRight() - getPaddingLeft();

        String[] lines = this.wrapText(text, paint, measureText);
        float newLineExtraSpace = 0;// 设置换行空出来的高度0
        // getLineSpacingExtra exists only from API 16, so older versions add no extra spacing
        // between lines.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            newLineExtraSpace = getLineSpacingExtra();
        }
        for (String line : lines) {
            canvas.drawText(line, textOriginX, textOriginY, paint);
            // Each line moves down by the ascent-to-descent height plus the font leading plus the
            // extra line spacing.
            textOriginY += textHeight + fm.leading + newLineExtraSpace;
        }

    }

    /**
     * 按照控件宽度wrap text
     * 
     * @param str
     * @param paint
     * @param maxWidth
     * @return
     */
    private String[] wrapText(String str, Paint paint, float maxWidth) {
        int textLength = str.length();
        float textWidth = paint.measureText(str);

        if (textWidth <= maxWidth) {
            return new String[] { str };
        }
        else {
            // Sizes the array as the total width divided by the limit, rounded up.
            int linesLength = (int) Math.ceil(textWidth / maxWidth);

            String[] lines = new String[linesLength];

            int start = 0;

            int lineNum = 0;// 行数
            for (int i = 1; i <= textLength; i++) {

                float w = paint.measureText(str, start, i);
                // A line ends with the character that reaches the limit, so a line can run past
                // maxWidth; e.g. with 30 px characters and a 100 px limit, i = 4 measures 120 px
                // and closes a four-character line.
                if (w >= maxWidth) {
                    // 当前行包含使宽度达到上限的字符
                    lines[lineNum] = (String) str.subSequence(start, i);
                    lineNum++;
                    start = i;
                }
                if (i == textLength) {
                    lines[lineNum] = (String) str.subSequence(start, i);
                    break;
                }
            }

            // Trims the unused slots so the caller gets only the lines that were filled.
            return Arrays.copyOf(lines, Math.min(lineNum + 1, lines.length));
        }

    }
}
