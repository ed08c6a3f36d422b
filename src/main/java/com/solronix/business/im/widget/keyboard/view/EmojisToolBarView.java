/*
 * Lays out one image button per emoji set from EmojisCache in a horizontally scrolling row, with
 * fixed views inserted ahead of them. Each button captures its index in toolButtons when added,
 * highlights itself on a tap and passes that index to every listener; the index counts set buttons
 * only, so fixed views never shift it. setBuilder rebuilds the set buttons and leaves fixed views
 * in place.
 */
package com.solronix.business.im.widget.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solronix.business.im.widget.keyboard.cache.EmojisCache;
import com.solronix.business.im.widget.keyboard.callback.OnToolBarItemClickListener;
import com.solronix.business.im.widget.keyboard.entity.EmojiSetEntity;
import com.solronix.business.im.widget.keyboard.utils.IMKeyboardBuilder;
import com.solronix.business.im.widget.keyboard.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of emoji-set buttons under the emoji pages (the builder's sets), fixed views first;
 * a tapped button tells the listeners its position among the sets.
 */
public class EmojisToolBarView extends HorizontalScrollView {

    private final LinearLayout container;
    private final List<View> toolButtons = new ArrayList<>();
    private final List<OnToolBarItemClickListener> listeners = new ArrayList<>();
    /**
     * Every button and fixed view is 60 dp wide and as tall as the bar.
     */
    private final int buttonWidth;

    public EmojisToolBarView(Context context) {
        this(context, null);
    }

    public EmojisToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        buttonWidth = (int) (60 * getResources().getDisplayMetrics().density);
    }

    public void setBuilder(IMKeyboardBuilder builder) {
        // Removes only set buttons, so views added with addFixedView survive a rebuild.
        for (View button : toolButtons) {
            container.removeView(button);
        }
        toolButtons.clear();
        for (EmojiSetEntity set : EmojisCache.getInstance(getContext()).getAllEmojiSetEntities(getContext())) {
            ImageView icon = new ImageView(getContext());
            int id = KeyboardUtils.getResouceID(getContext(), set.getIconUri(), "drawable");
            // A missing drawable gives id 0, leaving the button without an image but still
            // clickable.
            if (id != 0) {
                icon.setImageResource(id);
            }
            icon.setContentDescription(set.getIconName());
            addToolButton(icon);
        }
        // Highlights the first set, matching page 0 where EmojisPageView starts.
        setToolBtnSelect(0);
    }

    /**
     * Adds itemCount more (blank) set buttons.
     */
    public void addData(int itemCount) {
        for (int i = 0; i < itemCount; i++) {
            addToolButton(new ImageView(getContext()));
        }
    }

    /**
     * A view that stays at the start of the bar.
     */
    public void addFixedView(View view, boolean isPinYin) {
        // Inserted at index 0, so each fixed view goes before earlier ones; e.g. adding A then B
        // gives B, A, then the set buttons.
        container.addView(view, 0, new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private void addToolButton(View button) {
        // Taken before the add, so the first button gets 0 and positions match toolButtons
        // indices.
        final int position = toolButtons.size();
        toolButtons.add(button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setToolBtnSelect(position);
                // Iterates a copy so a listener may register listeners while being notified
                // without a ConcurrentModificationException.
                for (OnToolBarItemClickListener l : new ArrayList<>(listeners)) {
                    l.onToolBarItemClick(position);
                }
            }
        });
        container.addView(button, new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void setToolBtnSelect(int position) {
        for (int i = 0; i < toolButtons.size(); i++) {
            toolButtons.get(i).setBackgroundColor(i == position ? 0xffe0e0e0 : 0xfff6f6f6);
        }
    }

    public void setOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        // Put at the front, so it hears a tap before listeners from addOnToolBarItemClickListener;
        // earlier ones set this way are kept, not replaced.
        listeners.add(0, listener);
    }

    public void addOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        listeners.add(listener);
    }
}
