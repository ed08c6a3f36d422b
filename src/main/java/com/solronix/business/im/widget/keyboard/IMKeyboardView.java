/*
 * A chat input bar built on AutoHeightLayout: a text field that takes emoji images as spans, a
 * send button that trades places with a multimedia button, and a foot panel area whose children
 * are an emoji pager, an operation grid and a hold-to-record button. Clicks on the bar buttons
 * choose which foot child is visible and pair showAutoView or hideAutoView with opening or closing
 * the soft keyboard, branching on the inherited mKeyboardState. The soft-keyboard callbacks and
 * Back-key handling share the flags mNeedHide and mIsClickBtn2Dismiss with the click handlers to
 * keep icons and panel visibility in step. The host gets sends, recording events and every height
 * change through the listener passed to setOnBarBtnClickListener.
 */
package com.solronix.business.im.widget.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.im.adapter.OperationGridAdapter;
import com.solronix.business.im.widget.keyboard.callback.OnBarBtnClickListener;
import com.solronix.business.im.widget.keyboard.callback.OnEmojiItemListener;
import com.solronix.business.im.widget.keyboard.callback.OnEmojisContainerBuilderListener;
import com.solronix.business.im.widget.keyboard.callback.OnOperationClickListener;
import com.solronix.business.im.widget.keyboard.callback.OnSizeChangedListener;
import com.solronix.business.im.widget.keyboard.callback.OnTextChangedListener;
import com.solronix.business.im.widget.keyboard.callback.OnToolBarItemClickListener;
import com.solronix.business.im.widget.keyboard.entity.EmojiEntity;
import com.solronix.business.im.widget.keyboard.entity.OperationEntity;
import com.solronix.business.im.widget.keyboard.utils.EmojiRexgexUtils;
import com.solronix.business.im.widget.keyboard.utils.IMKeyboardBuilder;
import com.solronix.business.im.widget.keyboard.utils.KeyboardUtils;
import com.solronix.business.im.widget.keyboard.view.AutoHeightLayout;
import com.solronix.business.im.widget.keyboard.view.EmojisEditText;
import com.solronix.business.im.widget.keyboard.view.EmojisPageIndicatorView;
import com.solronix.business.im.widget.keyboard.view.EmojisPageView;
import com.solronix.business.im.widget.keyboard.view.EmojisToolBarView;
import com.solronix.business.im.widget.keyboard.view.VerticalImageSpan;
import com.solronix.business.im.widget.longpress.LongPressView;
import com.solronix.business.im.widget.longpress.listener.EventPointInsideViewListener;
import com.solronix.business.im.widget.longpress.listener.LongPressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部栏控件.软键盘,表情,录音按键.
 */

public class IMKeyboardView extends AutoHeightLayout implements View.OnClickListener, OnEmojisContainerBuilderListener, OnToolBarItemClickListener {

    /**
     * showFootFuncView treats these values as child indices of ly_foot_func; initView appends the
     * operation panel and then the recording panel, so that append order must stay in line with
     * OPERATION and RECORDING.
     */
    public static final int FUNC_CHILDVIEW_EMOJIS = 0;
    public static final int FUNC_CHILDVIEW_OPERATION = 1;
    public static final int FUNC_CHILDVIEW_RECORDING = 2;

    private LayoutInflater mInflater;

    private EmojisPageView epv_emojis_container;
    private EmojisPageIndicatorView eiv_emojis_indicator;
    private EmojisToolBarView etv_emojis_toolbar;

    private OperationGridAdapter mOperationGridAdapter;

    private EmojisEditText et_chat;
    private Button btn_send;
    private ImageView btn_face;
    private ImageView btn_voice_or_text;
    private ImageView btn_multimedia;
    private RelativeLayout rl_input;
    private ImageView iv_voice_arrow;
    private TextView tv_voice_desc;
    private LongPressView btn_voice;
    private LinearLayout ly_foot_func;

    /**
     * May be null; every callback site checks it, so events raised before setOnBarBtnClickListener
     * are dropped.
     */
    private OnBarBtnClickListener mKeyBoardBarViewListener;

    /**
     * Index of the foot child last made visible by showFootFuncView, or -1 before any was shown;
     * hideAutoView leaves it set, so the state-102 click branches compare against the panel shown
     * most recently.
     */
    private int mChildViewPosition = -1;
    /**
     * 是否是点击表情按钮, 从而弹出软键盘, 收软键盘需要根据此判断是否隐藏布局
     */
    private boolean mIsClickBtn2Dismiss = false;
    /**
     * 是否需要隐藏表情，功能等布局
     */
    private boolean mNeedHide = false;

    public IMKeyboardView(Context context) {
        this(context, null);
    }

    public IMKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so every instance inflates the bar layout and wires its
     * listeners exactly once.
     */
    public IMKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views to this view, which initView
        // needs because it finds them with findViewById.
        mInflater.inflate(R.layout.view_keyboardbar, this);
        initView();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // 表情父控件
        epv_emojis_container = (EmojisPageView) findViewById(R.id.view_epv);
        eiv_emojis_indicator = (EmojisPageIndicatorView) findViewById(R.id.view_eiv);
        etv_emojis_toolbar = (EmojisToolBarView) findViewById(R.id.view_etv);

        // 控件
        rl_input = (RelativeLayout) findViewById(R.id.rl_input);
        ly_foot_func = (LinearLayout) findViewById(R.id.ly_foot_func);
        btn_face = (ImageView) findViewById(R.id.btn_face);
        btn_voice_or_text = (ImageView) findViewById(R.id.btn_voice_or_text);
        btn_multimedia = (ImageView) findViewById(R.id.btn_multimedia);
        btn_send = (Button) findViewById(R.id.btn_send);
        iv_voice_arrow = (ImageView) findViewById(R.id.iv_voice_arrow);
        et_chat = (EmojisEditText) findViewById(R.id.et_chat);

        // Registers the foot container as the view whose height the base layout manages on show,
        // hide and keyboard changes.
        setAutoHeightLayoutView(ly_foot_func);

        btn_voice_or_text.setOnClickListener(this);
        btn_multimedia.setOnClickListener(this);
        btn_face.setOnClickListener(this);
        btn_send.setOnClickListener(this);

        // Forwards page-count and scroll events from the emoji pager to the dot indicator so the
        // dots follow the pages.
        epv_emojis_container.setOnIndicatorListener(new EmojisPageView.OnEmojiPagerChangedListener() {

            @Override
            public void onEmojiPagerInitFinish(int count) {
                eiv_emojis_indicator.init(count);
            }

            @Override
            public void onEmojiPagerCountChanged(int pageCount) {
                eiv_emojis_indicator.setIndicatorCount(pageCount);
            }

            @Override
            public void playTo(int position) {
                eiv_emojis_indicator.playTo(position);
            }

            @Override
            public void playBy(int startPosition, int nextPosition) {
                eiv_emojis_indicator.playBy(startPosition, nextPosition);
            }

        });
        epv_emojis_container.setOnEmojiItemListener(new OnEmojiItemListener() {
            @Override
            public void onItemDisplay(EmojiEntity emojiEntity) {
            }

            @Override
            public void onPageChangeTo(int position) {
                // Keeps the toolbar tab highlighted for the emoji set that the pager has scrolled
                // into.
                etv_emojis_toolbar.setToolBtnSelect(position);
            }

            @Override
            public void onItemClick(EmojiEntity emojiEntity) {
                if (et_chat == null)
                    return;
                // Makes the field focusable and focused before editing it, because
                // setEditableState(false) may have switched focusability off while the emoji panel
                // was open.
                setEditableState(true);
                // Event type 1 sends a synthetic delete key press to the field, type 2 is ignored,
                // and any other type inserts the emoji at the cursor.
                if (emojiEntity.getEventType() == 1) {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    et_chat.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                } else if (emojiEntity.getEventType() != 2) {
                    insertFace(emojiEntity);
                }
            }
        });

        etv_emojis_toolbar.setOnToolBarItemClickListener(this);

        et_chat.setOnSizeChangedListener(new OnSizeChangedListener() {

            @Override
            public void onSizeChanged() {
                // A size change of the text field changes the bar height, so the host is told to
                // re-lay itself out.
                if (mKeyBoardBarViewListener != null) {
                    mKeyBoardBarViewListener.onViewSizeChanged();
                }
            }
        });

        et_chat.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // After setEditableState(false) the field cannot take focus by touch, so a tap
                // must turn focusability back on first.
                if (!et_chat.isFocused()) {
                    // 此处手动开启焦点
                    setEditableState(true);
                }
                // Returning false lets the field still handle the touch itself, for cursor
                // placement and the keyboard.
                return false;
            }
        });

        et_chat.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setEditableState(true);
                    // 有文本内容就显示发送按钮
                    if (!TextUtils.isEmpty(et_chat.getText().toString())) {
                        // Shows only; the button is hidden again by the text-change listener or
                        // setSendBtnVisible(false).
                        setSendBtnVisible(true);
                    }
                } else {
                    // Losing focus greys the input background and drops focusability until the
                    // next touch or setEditableState(true).
                    setEditableState(false);
                }
            }
        });

        et_chat.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s) {
                // The text is trimmed first, so a field holding only spaces still shows the
                // multimedia button instead of send.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    btn_multimedia.setVisibility(VISIBLE);
                    btn_send.setVisibility(GONE);
                } else {
                    btn_multimedia.setVisibility(GONE);
                    btn_send.setVisibility(VISIBLE);
                    btn_send.setBackgroundResource(R.drawable.btn_send_bg);
                }
            }
        });

        // The operation panel is appended to ly_foot_func before the recording panel;
        // showFootFuncView relies on that order.
        View vOperation = mInflater.inflate(R.layout.view_operation, null);
        addFootFuncView(vOperation);
        GridView gvOperation = (GridView) vOperation.findViewById(R.id.gv_operation);
        List<OperationEntity> operationEntities = new ArrayList<>();
        String[] funcNames = getResources().getStringArray(R.array.apps_func);
        String[] funcIcons = getResources().getStringArray(R.array.apps_func_icon);
        OperationEntity operation;
        // One entry per name, with the entry's id set to its array index; the icon array must hold
        // at least as many entries as the name array or the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < funcNames.length; i++) {
            operation = new OperationEntity();
            operation.setId(i);
            operation.setIcon(funcIcons[i]);
            operation.setFuncName(funcNames[i]);
            operationEntities.add(operation);
        }
        mOperationGridAdapter = new OperationGridAdapter(mContext, operationEntities);
        gvOperation.setAdapter(mOperationGridAdapter);
        gvOperation.setSelector(android.R.color.transparent);

        View vRecoding = mInflater.inflate(R.layout.view_recording, null);
        btn_voice = (LongPressView) vRecoding.findViewById(R.id.iv_recording);
        tv_voice_desc = (TextView) vRecoding.findViewById(R.id.tv_recording_desc);
        btn_voice.setDefaultRes(R.drawable.chat_btn_voice_f);
        btn_voice.setPointInsideViewRes(R.drawable.chat_btn_voice_s);
        btn_voice.setPointUnInsideViewRes(R.drawable.chat_btn_voice_t);
        // Each long-press stage is forwarded to the host listener when one is set; releasing or
        // cancelling also resets the hint label first.
        btn_voice.setOnLongPressListener(new LongPressListener() {
            @Override
            public void onPressed() {
                if (mKeyBoardBarViewListener != null) {
                    mKeyBoardBarViewListener.onRecordPressed();
                }
            }

            @Override
            public void onReleased() {
                // 恢复按住说话按钮默认状态
                tv_voice_desc.setText("按住说话");
                if (mKeyBoardBarViewListener != null) {
                    mKeyBoardBarViewListener.onRecordReleased();
                }
            }

            @Override
            public void onCancel() {
                // 恢复按住说话按钮默认状态
                tv_voice_desc.setText("按住说话");
                if (mKeyBoardBarViewListener != null) {
                    mKeyBoardBarViewListener.onRecordCancel();
                }
            }
        });
        addFootFuncView(vRecoding);

        // Toggles the foot panel from the arrow that is visible in recording mode, using mNeedHide
        // to know whether the panel is currently up.
        iv_voice_arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNeedHide) {
                    iv_voice_arrow.setImageResource(R.drawable.chat_tabmenu_arrow_f);
                    // Calls the base hide directly, skipping this class's override, so the
                    // recording-mode icons, hidden input row and visible arrow stay as they are
                    // and only the panel collapses.
                    IMKeyboardView.super.hideAutoView(50);
                    if (mKeyBoardBarViewListener != null) {
                        mKeyBoardBarViewListener.onViewSizeChanged();
                    }
                    mNeedHide = false;
                } else {
                    showAutoView();
                    iv_voice_arrow.setImageResource(R.drawable.chat_tabmenu_arrow_s);
                }
            }
        });
    }

    /**
     * 表情插入
     */
    private void insertFace(EmojiEntity entity) {
        // Stays -2 only if the field is null; otherwise it becomes the font height, which sizes
        // the emoji drawable.
        int textSize = -2;
        Editable editable = et_chat.getEditableText();
        // Min and max order the selection bounds, so a selection dragged backwards still gives
        // start <= end.
        int start = Math.min(et_chat.getSelectionStart(), et_chat.getSelectionEnd());
        int end = Math.max(et_chat.getSelectionStart(), et_chat.getSelectionEnd());
        // Replaces the selection (or inserts at the cursor when start equals end) with the emoji's
        // text, which then stays as plain text if no drawable is found.
        editable.replace(start, end, entity.getDesc());
        if (et_chat != null) {
            textSize = EmojiRexgexUtils.getFontHeight(et_chat);
        }
        // The drawable is resolved by the entity's file name as a drawable resource name, through
        // KeyboardUtils.
        Drawable d = mContext.getResources().getDrawable(KeyboardUtils.getResouceID(mContext, entity.getFileName(), "drawable"));
        if (d == null)
            return;
        // The image is a square with the font's height as its side, so it matches the text line.
        d.setBounds(0, 0, textSize, textSize);
        ImageSpan span = new VerticalImageSpan(d);
        // The span covers exactly the inserted text: with a selection from 3 to 5 and a
        // 4-character desc, the text fills 3 to 7 and so does the span. EXCLUSIVE_EXCLUSIVE keeps
        // text typed at either edge out of the image.
        editable.setSpan(span, start, start + entity.getDesc().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public boolean isNeedHide() {
        return mNeedHide;
    }

    /**
     * Exactly one of the two buttons is visible after each call; hiding send always brings back
     * multimedia.
     */
    private void setSendBtnVisible(boolean visible) {
        if (visible) {
            btn_multimedia.setVisibility(GONE);
            btn_send.setVisibility(VISIBLE);
        } else {
            btn_multimedia.setVisibility(VISIBLE);
            btn_send.setVisibility(GONE);
        }
    }

    /**
     * true makes the field focusable, requests focus and shows the green input background; false
     * removes focusability and shows the grey one, without closing the keyboard.
     */
    private void setEditableState(boolean b) {
        if (b) {
            et_chat.setFocusable(true);
            et_chat.setFocusableInTouchMode(true);
            et_chat.requestFocus();
            rl_input.setBackgroundResource(R.drawable.input_bg_green);
        } else {
            et_chat.setFocusable(false);
            et_chat.setFocusableInTouchMode(false);
            rl_input.setBackgroundResource(R.drawable.input_bg_gray);
        }
    }

    public EmojisToolBarView getEmojisToolBarView() {
        return etv_emojis_toolbar;
    }

    public EmojisPageView getEmojisPageView() {
        return epv_emojis_container;
    }

    public EmojisEditText getEt_chat() {
        return et_chat;
    }

    public TextView getTv_voice_desc() {
        return tv_voice_desc;
    }

    public LongPressView getBtn_voice() {
        return btn_voice;
    }

    /**
     * EditText有内容时显示发送按钮
     */
    public void resetBtnFace() {
        // Only ever switches to the send button; with empty or whitespace-only text it leaves the
        // buttons as they are.
        String content = et_chat.getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            // 有文本内容就显示发送按钮
            btn_multimedia.setVisibility(GONE);
            btn_send.setVisibility(VISIBLE);
            btn_send.setBackgroundResource(R.drawable.btn_send_bg);
        }
    }

    /**
     * 添加表情
     */
    public void addToolView(int itemCount) {
        // Calls with a count of zero or less are ignored.
        if (etv_emojis_toolbar != null && itemCount > 0) {
            etv_emojis_toolbar.addData(itemCount);
        }
    }

    /**
     * 添加固定表情
     */
    public void addFixedView(View v, boolean isPinYin) {
        if (etv_emojis_toolbar != null) {
            etv_emojis_toolbar.addFixedView(v, isPinYin);
        }
    }

    public void clearEditText() {
        if (et_chat != null) {
            et_chat.setText("");
        }
    }

    /**
     * 表情删除动作
     */
    public void del() {
        if (et_chat != null) {
            // Sends the same synthetic delete key press used by emoji items with event type 1.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            et_chat.onKeyDown(KeyEvent.KEYCODE_DEL, event);
        }
    }

    /**
     * 设置按钮是否显示
     */
    public void setVideoVisible(boolean visible) {
        // Shows or hides the voice/text toggle button, not a video control.
        if (visible) {
            btn_voice_or_text.setVisibility(VISIBLE);
        } else {
            btn_voice_or_text.setVisibility(GONE);
        }
    }

    /**
     * 隐藏底部功能布局
     */
    @Override
    public void hideAutoView(int duration) {
        // After the base hide, resets the face and voice icons, brings back the input row, hides
        // the arrow and hides the last shown foot child, then tells the host the height changed.
        super.hideAutoView(duration);
        if (mNeedHide) {
            mNeedHide = false;
        }
        btn_face.setImageResource(R.drawable.chat_tabmenu_face_f);
        btn_voice_or_text.setImageResource(R.drawable.btn_voice_bg);
        rl_input.setVisibility(VISIBLE);
        iv_voice_arrow.setVisibility(GONE);
        // Skipped when no foot child has been shown yet.
        if (mChildViewPosition != -1) {
            View childView = ly_foot_func.getChildAt(mChildViewPosition);
            if (childView != null) {
                childView.setVisibility(GONE);
            }
        }
        if (mKeyBoardBarViewListener != null) {
            mKeyBoardBarViewListener.onViewSizeChanged();
        }
    }

    @Override
    public void showAutoView() {
        // Marks the panel as up so the arrow toggle and later hides know there is something to
        // collapse.
        super.showAutoView();
        if (mKeyBoardBarViewListener != null) {
            mKeyBoardBarViewListener.onViewSizeChanged();
        }
        mNeedHide = true;
    }

    @Override
    public void setBuilder(IMKeyboardBuilder builder) {
        etv_emojis_toolbar.setBuilder(builder);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dealt = false;
        // Only Back is handled here: with the foot panel on screen it closes the panel with a 50
        // duration and consumes the key; every other key, and Back with no panel, goes to the
        // default dispatch.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (ly_foot_func != null && ly_foot_func.isShown()) {
                    hideAutoView(50);
                    btn_face.setImageResource(R.drawable.chat_tabmenu_face_f);
                    mIsClickBtn2Dismiss = false;
                    dealt = true;
                } else {
                    dealt = super.dispatchKeyEvent(event);
                }
                break;

            default:
                dealt = super.dispatchKeyEvent(event);
                break;
        }

        return dealt;
    }

    /**
     * 收到BACK按键时快速隐藏下面功能布局
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean dealt = false;
        // Runs before the input method sees the key, so Back closes the foot panel at once
        // (duration 0) and is consumed instead of only dismissing the soft keyboard.
        InputMethodManager mIMM = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mIMM.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && ly_foot_func != null
                && ly_foot_func.isShown()) {
            hideAutoView(0);
            btn_face.setImageResource(R.drawable.chat_tabmenu_face_f);
            mIsClickBtn2Dismiss = false;
            dealt = true;
        } else {
            dealt = super.dispatchKeyEventPreIme(event);
        }
        return dealt;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_face) {
            // The branch depends on mKeyboardState from the base layout: states 100 and 103 open
            // the emoji panel and close the keyboard, state 102 toggles between the emoji panel
            // and the keyboard, and other states do nothing.
            switch (mKeyboardState) {
                case 100:
                case 103:
                    showFootFuncView(FUNC_CHILDVIEW_EMOJIS);
                    if (et_chat.length() > 0 && btn_send.getVisibility() == View.GONE) {
                        setSendBtnVisible(true);
                    }
                    btn_face.setImageResource(R.drawable.chat_tabmenu_face_s);
                    // Tells OnSoftClose that this keyboard close came from a button, so it must
                    // not hide the panel just opened.
                    mIsClickBtn2Dismiss = true;

                    showAutoView();
                    KeyboardUtils.closeSoftKeyboard(mContext);
                    break;
                case 102:
                    // The emoji panel is already the current child, so a second press goes back to
                    // typing: it restores the icon and opens the keyboard.
                    if (mChildViewPosition == FUNC_CHILDVIEW_EMOJIS) {
                        btn_face.setImageResource(R.drawable.chat_tabmenu_face_f);
                        mIsClickBtn2Dismiss = false;

                        setEditableState(true);
                        KeyboardUtils.openSoftKeyboard(et_chat);
                    } else {
                        showFootFuncView(FUNC_CHILDVIEW_EMOJIS);
                        if (et_chat.length() > 0 && btn_send.getVisibility() == View.GONE) {
                            setSendBtnVisible(true);
                        }
                        setEditableState(false);
                        btn_face.setImageResource(R.drawable.chat_tabmenu_face_s);
                        mIsClickBtn2Dismiss = true;
                        // Sets the base state directly to 102 after swapping panels without
                        // calling showAutoView, since the panel area is already open.
                        mKeyboardState = 102;
                    }
                    break;
            }
        } else if (i == R.id.btn_send) {
            // Passes the trimmed text; the field is not cleared here, clearEditText does that.
            if (mKeyBoardBarViewListener != null)
                mKeyBoardBarViewListener.onSendBtnClick(et_chat.getText().toString().trim());

        } else if (i == R.id.btn_multimedia) {
            // Same state branching as the face button, for the operation grid; it also restores
            // the text input row in case recording mode had hidden it.
            switch (mKeyboardState) {
                case 100:
                case 103:
                    showFootFuncView(FUNC_CHILDVIEW_OPERATION);
                    btn_face.setImageResource(R.drawable.chat_tabmenu_face_f);
                    btn_voice_or_text.setImageResource(R.drawable.btn_voice_bg);
                    mIsClickBtn2Dismiss = true;

                    rl_input.setVisibility(VISIBLE);
                    iv_voice_arrow.setVisibility(GONE);

                    showAutoView();
                    KeyboardUtils.closeSoftKeyboard(mContext);
                    break;
                case 102:
                    // With the operation panel already current, a second press only opens the
                    // keyboard; the flag is left untouched here.
                    if (mChildViewPosition == FUNC_CHILDVIEW_OPERATION) {
                        setEditableState(true);
                        KeyboardUtils.openSoftKeyboard(et_chat);
                    } else {
                        rl_input.setVisibility(VISIBLE);
                        iv_voice_arrow.setVisibility(GONE);
                        showFootFuncView(FUNC_CHILDVIEW_OPERATION);
                        btn_face.setImageResource(R.drawable.chat_tabmenu_face_f);
                        btn_voice_or_text.setImageResource(R.drawable.btn_voice_bg);
                        mKeyboardState = 102;
                    }
                    break;
            }
        } else if (i == R.id.btn_voice_or_text) {
            // Recording mode hides the input row and shows the arrow; in state 102 a press while
            // recording is current switches back to text input and the keyboard.
            switch (mKeyboardState) {
                case 100:
                case 103: {
                    showFootFuncView(FUNC_CHILDVIEW_RECORDING);
                    btn_face.setImageResource(R.drawable.chat_tabmenu_face_f);
                    btn_voice_or_text.setImageResource(R.drawable.btn_keyborad_bg);
                    mIsClickBtn2Dismiss = true;
                    rl_input.setVisibility(GONE);
                    iv_voice_arrow.setVisibility(VISIBLE);
                    if (!rl_input.isShown()) {
                        showAutoView();

                        if (et_chat.length() > 0) {
                            // Hides send while recording so only the recording controls remain,
                            // even when the field has text.
                            setSendBtnVisible(false);
                        }
                    }
                    KeyboardUtils.closeSoftKeyboard(mContext);
                }
                break;
                case 102: {
                    if (mChildViewPosition == FUNC_CHILDVIEW_RECORDING) {
                        btn_voice_or_text.setImageResource(R.drawable.btn_voice_bg);
                        // Leaving recording mode brings the send button back when the field still
                        // holds text.
                        if (et_chat.length() > 0 && btn_send.getVisibility() == View.GONE) {
                            setSendBtnVisible(true);
                        }
                        rl_input.setVisibility(VISIBLE);
                        iv_voice_arrow.setVisibility(GONE);
                        setEditableState(true);
                        KeyboardUtils.openSoftKeyboard(et_chat);
                    } else {
                        rl_input.setVisibility(GONE);
                        iv_voice_arrow.setVisibility(VISIBLE);
                        showFootFuncView(FUNC_CHILDVIEW_RECORDING);
                        btn_face.setImageResource(R.drawable.chat_tabmenu_face_f);
                        btn_voice_or_text.setImageResource(R.drawable.btn_keyborad_bg);
                        showAutoView();
                        if (et_chat.length() > 0) {
                            setSendBtnVisible(false);
                        }
                        mKeyboardState = 102;
                    }
                }
                break;
            }
        }
    }

    public void addFootFuncView(View childView) {
        // Each panel is added to fill the foot container; its index is the count of children
        // before the call.
        LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ly_foot_func.addView(childView, childLayoutParams);
    }

    /**
     * Makes the child at position visible, hides all others and records position. With 3 children
     * and position 1, child 1 shows, children 0 and 2 are gone and mChildViewPosition becomes 1.
     */
    public void showFootFuncView(int position) {
        int childCount = ly_foot_func.getChildCount();
        // A position at or past the child count leaves every child and the recorded index
        // unchanged.
        if (position < childCount) {
            View childView = null;
            for (int i = 0; i < childCount; i++) {
                if (i == position) {
                    childView = ly_foot_func.getChildAt(i);
                    childView.setVisibility(VISIBLE);
                    mChildViewPosition = i;
                    continue;
                }
                ly_foot_func.getChildAt(i).setVisibility(GONE);
            }
        }
    }

    @Override
    public void OnSoftPop(final int height) {
        // The icon and flag reset is posted so it runs after the current pass, which lets a click
        // handler that opened the keyboard finish first; the panel counts as up while the keyboard
        // shows.
        super.OnSoftPop(height);
        // 通过post延后恢复表情按钮图片状态
        post(new Runnable() {
            @Override
            public void run() {
                btn_face.setImageResource(R.drawable.chat_tabmenu_face_f);
                mIsClickBtn2Dismiss = false;
            }
        });
        if (mKeyBoardBarViewListener != null) {
            mKeyBoardBarViewListener.onViewSizeChanged();
        }
        mNeedHide = true;
    }

    @Override
    public void OnSoftClose(int height) {
        super.OnSoftClose(height);
        // When the keyboard closed on its own, not because a panel button was pressed, the foot
        // area is hidden at once; a button-driven close keeps the panel that button showed.
        if (!mIsClickBtn2Dismiss) {
            ly_foot_func.setVisibility(INVISIBLE);
            hideAutoView(0);
            mNeedHide = false;
        }
        // The flag is cleared after every close so it only covers the one close that followed a
        // button press.
        mIsClickBtn2Dismiss = false;
        // 恢复按住说话按钮默认状态
        tv_voice_desc.setText("按住说话");
    }

    public void setOnBarBtnClickListener(OnBarBtnClickListener listener) {
        mKeyBoardBarViewListener = listener;
    }

    @Override
    public void onToolBarItemClick(int position) {
        // Selects the pager page that matches the tapped toolbar item.
        epv_emojis_container.setPageSelect(position);
    }

    public void setOnOperationClickListener(OnOperationClickListener listener) {
        // The adapter is created in initView, which the constructor always runs, so it exists by
        // the time this is called.
        mOperationGridAdapter.setOnOperationClickListener(listener);
    }

    public void setOnEventPointInsideViewListener(EventPointInsideViewListener listener) {
        // A null listener is ignored, so this method cannot remove a listener set earlier.
        if (listener != null) {
            btn_voice.setOnEventPointInsideViewListener(listener);
        }
    }
}
