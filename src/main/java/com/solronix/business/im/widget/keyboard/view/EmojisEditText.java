/*
 * An EditText that renders pasted emoji codes as images and reports size and text changes to
 * optional listeners. A paste from the context menu is intercepted. The clipboard text is split at
 * bracketed codes and rebuilt by appending, with each code known to the emoji cache covered by a
 * VerticalImageSpan sized to the line height. setText, setGravity and onMeasure retry after an
 * ArrayIndexOutOfBoundsException with the text as a plain string, dropping its spans. Each
 * constructor stores its line height in the shared static FONT_HEIGHT.
 */
package com.solronix.business.im.widget.keyboard.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.solronix.business.im.widget.keyboard.cache.EmojisCache;
import com.solronix.business.im.widget.keyboard.callback.OnSizeChangedListener;
import com.solronix.business.im.widget.keyboard.callback.OnTextChangedListener;
import com.solronix.business.im.widget.keyboard.entity.EmojiEntity;
import com.solronix.business.im.widget.keyboard.utils.EmojiRexgexUtils;
import com.solronix.business.im.widget.keyboard.utils.KeyboardUtils;

import java.util.HashMap;

public class EmojisEditText extends EditText {

    /**
     * Static, so it holds the line height of whichever instance was constructed last.
     */
    public static int FONT_HEIGHT;

    /**
     * Size modes matching the -2 and -1 values that EmojiRexgexUtils.setTextFace accepts: line
     * height, or the drawable's own size.
     */
    public static final int WRAP_FONT = -2;
    public static final int WRAP_DRAWABLE = -1;

    private Context mContext;

    private OnTextChangedListener mOnTextChangedListener;
    private OnSizeChangedListener mOnSizeChangedListener;

    private HashMap<String, EmojiEntity> mAllEmojiEntities = null;

    public EmojisEditText(Context context) {
        this(context, null);
    }

    public EmojisEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojisEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        FONT_HEIGHT = getFontHeight();
        if (mAllEmojiEntities == null) {
            mAllEmojiEntities = EmojisCache.getInstance(context).getAllEmojiEntities(mContext);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Only paste is handled here; every other menu action goes to the default handling.
        if (id == android.R.id.paste) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = clipboard.getPrimaryClip();
            // An empty clipboard still consumes the paste action, so nothing is pasted.
            if (cd == null) {
                return true;
            }
            // Only the first clip item is used, coerced to text so non-text items paste in their
            // text form.
            ClipData.Item item = cd.getItemAt(0);
            String data = item.coerceToText(getContext()).toString();
            if (!TextUtils.isEmpty(data)) {
                // Pasted text is appended to the end of the field, not at the cursor, and no
                // selected text is replaced.
                newfillData(data, this);
            }
            return true;
        }

        return super.onTextContextMenuItem(id);
    }

    private void newfillData(String input, EditText et) {
        try {
            if (input != null && input.length() > 0) {
                String p = "\\[[a-zA-Z0-9\\u4e00-\\u9fa5]+\\]";
                // split drops trailing empty pieces and returns an empty array when the input is
                // only codes, so value can be shorter than faces. For example "a[1][2]" gives
                // value ["a"] and faces ["[1]","[2]"].
                String[] value = input.split(p);
                String[] faces = EmojiRexgexUtils.getFaces(input);
                int i = 0;
                int h = getFontHeight();
                int j = 0;
                // Pairs each text piece with the code that followed it, so text and codes are
                // appended in their original order; every span is a square of height h.
                for (i = 0; i < value.length; i++) {
                    if (value[i] != null && value[i].length() > 0) {
                        et.append(value[i]);
                    }
                    if (i < faces.length) {
                        et.append(faces[i]);
                        EmojiEntity emojiEntity = null;
                        emojiEntity = EmojisCache.getInstance(getContext()).getAllEmojiEntities(getContext()).get(faces[i]);
                        if (emojiEntity != null && !TextUtils.isEmpty(emojiEntity.getDesc()) && emojiEntity.getDesc().equals(faces[i])) {
                            Drawable drawable = getContext().getResources().getDrawable(KeyboardUtils.getResouceID(getContext(), emojiEntity.getFileName(), "drawable"));
                            if (drawable != null) {
                                drawable.setBounds(0, 0, h, h);
                                VerticalImageSpan span = new VerticalImageSpan(drawable);
                                // The code was just appended, so it occupies the last
                                // faces[i].length characters of the editable.
                                int offset = et.getEditableText().toString().length();
                                et.getEditableText().setSpan(span, offset - faces[i].length(), offset, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                    j = i;
                }
                if (j < 0) {
                    j = 0;
                }
                // 表情多于文本片段时，剩余的表情追加到末尾
                if (j < faces.length) {
                    for (j = i; j < faces.length; j++) {
                        et.append(faces[j]);
                        EmojiEntity emojiEntity = null;
                        emojiEntity = EmojisCache.getInstance(getContext()).getAllEmojiEntities(getContext()).get(faces[j]);
                        if (emojiEntity != null && !TextUtils.isEmpty(emojiEntity.getDesc()) && emojiEntity.getDesc().equals(faces[j])) {
                            Drawable drawable = getContext().getResources().getDrawable(KeyboardUtils.getResouceID(getContext(), emojiEntity.getFileName(), "drawable"));
                            if (drawable != null) {
                                drawable.setBounds(0, 0, h, h);
                                VerticalImageSpan span = new VerticalImageSpan(drawable);
                                int offset = et.getEditableText().toString().length();
                                et.getEditableText().setSpan(span, offset - faces[j].length(), offset, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh > 0 skips the first layout pass, so the listener hears only later resizes.
        if (oldh > 0 && mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The listener receives the full current text on every change.
        if (mOnTextChangedListener != null) {
            mOnTextChangedListener.onTextChanged(text);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // On ArrayIndexOutOfBoundsException the text is reset to a plain string and measuring
            // runs once more; a second failure propagates.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (ArrayIndexOutOfBoundsException e) {
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (ArrayIndexOutOfBoundsException e) {
            setText(getText().toString());
            super.setGravity(gravity);
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        try {
            super.setText(text, type);
        } catch (ArrayIndexOutOfBoundsException e) {
            // The retry goes through setText(CharSequence) with a plain String that carries no
            // spans.
            setText(text.toString());
        }
    }

    /**
     * 获取文本的行高
     * @return int
     */
    private int getFontHeight() {
        // Same measure as EmojiRexgexUtils.getFontHeight, using this field's text size.
        Paint paint = new Paint();
        paint.setTextSize(getTextSize());
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.bottom - fm.top);
    }

    public void setOnTextChangedListener(OnTextChangedListener mOnTextChangedListener) {
        this.mOnTextChangedListener = mOnTextChangedListener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener mOnSizeChangedListener) {
        this.mOnSizeChangedListener = mOnSizeChangedListener;
    }
}
