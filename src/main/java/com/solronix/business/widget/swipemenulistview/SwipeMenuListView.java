/*
 * Touch handling and row building share state through the fields below. setAdapter wraps the
 * caller's adapter so that every row arrives as a SwipeMenuLayout holding the content and a menu
 * from the creator. ACTION_DOWN records the row under the finger and closes any other open row. A
 * move past the slop that is more sideways than vertical turns the gesture into a swipe: the
 * list's own handling is cancelled and the row follows the finger. On release the row snaps open
 * or closed, and openRow remembers the single open row until another touch or view reuse clears
 * it.
 */
package com.solronix.business.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows, swiped to the left, show the buttons their SwipeMenuCreator made. A row
 * swiped past half of its menu's width stays open, otherwise it closes again; touching another
 * row closes an open one. A tapped button is reported with the row's position and the button's
 * index; unless the listener answers true the row closes.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Return true to keep the row open after the tap, false to let it close; position is the
     * adapter position recorded in the row by its latest getView.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * TOUCH_NONE means the gesture isn't decided yet, TOUCH_SWIPE means it drags a row, and
     * TOUCH_OTHER means a swipe just ended; no new swipe starts until the next ACTION_DOWN resets
     * the state.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_OTHER = 2;

    /**
     * Null leaves every menu empty, so no row can be swiped.
     */
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;

    /**
     * Distance in pixels, scaled for the screen, that a finger must move sideways before a swipe
     * begins.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    private int touchState;
    /**
     * Offset the touched row had at ACTION_DOWN, so dragging an already open row starts from its
     * open position rather than from 0.
     */
    private int downOffset;
    /**
     * Row under the finger at ACTION_DOWN; null when the touch missed every row or hit a view that
     * isn't a SwipeMenuLayout, such as a header or footer.
     */
    private SwipeMenuLayout touchedRow;
    /**
     * The one row left fully open, if any. startTouch closes it when a gesture begins on another
     * row, and getView forgets it when its view is reused.
     */
    private SwipeMenuLayout openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Only rows built after this call get their menus from it; wrappers already made keep their
     * menus.
     */
    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    /**
     * Read at tap time, so it can be set or changed at any point.
     */
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped so rows come back as SwipeMenuLayouts; getAdapter then returns
        // a wrapper rather than the adapter passed in.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs startTouch even when a child takes the touch, because onTouchEvent then never sees
        // this ACTION_DOWN. When onTouchEvent does see it too, startTouch simply runs twice with
        // the same values.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            // Taking the gesture here sends ACTION_CANCEL to the child and routes later moves to
            // onTouchEvent, which then starts the swipe.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Decided once per gesture: later moves skip this test, so sliding back or
                // drifting vertically keeps dragging the row.
                if (touchState == TOUCH_NONE && isHorizontalSwipe(ev)) {
                    touchState = TOUCH_SWIPE;
                    // The list's own press and scroll handling of this gesture ends here.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (touchState == TOUCH_SWIPE) {
                    // Dragging left makes downX - x positive. For example, a closed row touched at
                    // x 400 and moved to 250 gets offset 150, which setOffset clamps to the range
                    // 0 to menuWidth.
                    touchedRow.setOffset(downOffset + (int) (downX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_SWIPE) {
                    // With a 300 px menu the threshold is 150: a release at offset 151 opens the
                    // row to 300, while 150 closes it to 0.
                    if (touchedRow.getOffset() > touchedRow.getMenuWidth() / 2) {
                        touchedRow.setOffset(touchedRow.getMenuWidth());
                        openRow = touchedRow;
                    } else {
                        touchedRow.setOffset(0);
                    }
                    // TOUCH_OTHER stops a second swipe within this gesture. Returning without
                    // calling super keeps the release from reaching the list, whose handling was
                    // already cancelled.
                    touchState = TOUCH_OTHER;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        touchState = TOUCH_NONE;
        // pointToPosition gives an adapter position; subtracting the first visible position gives
        // the index among the list's current child views.
        int position = pointToPosition((int) downX, (int) downY);
        View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        touchedRow = row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
        // Touching anywhere other than the open row closes it at once, even if the touch later
        // turns into a scroll.
        if (openRow != null && openRow != touchedRow) {
            openRow.setOffset(0);
            openRow = null;
        }
        downOffset = touchedRow == null ? 0 : touchedRow.getOffset();
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // A row with an empty menu never swipes. Otherwise the move must pass the slop and be more
        // sideways than vertical: dx 20 with dy 25 leaves the gesture to the list's scrolling.
        return touchedRow != null && touchedRow.getMenuWidth() > 0 && touchState != TOUCH_OTHER
                && dx > touchSlop && dx > dy;
    }

    /**
     * A row: the adapter's view with its menu to its right, both shifted left by the offset.
     */
    private class SwipeMenuLayout extends FrameLayout {
        private final View content;
        private final LinearLayout menuView;
        private final SwipeMenu menu;
        /**
         * Sum of the item widths, fixed when the row is built.
         */
        private int menuWidth;
        /**
         * How far the row is pulled left, from 0 to menuWidth pixels; 0 means closed.
         */
        private int offset;
        /**
         * Adapter position from the latest getView. Button listeners read it when tapped, so a
         * reused row reports its current position.
         */
        private int position;

        SwipeMenuLayout(View content, SwipeMenu menu) {
            super(content.getContext());
            this.content = content;
            this.menu = menu;
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            // The content fills the width and keeps the height from its own layout params, or
            // wraps its content when it has none.
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
                    lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            menuView = new LinearLayout(getContext());
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                final SwipeMenuItem item = menu.getMenuItems().get(i);
                final int index = i;
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.getBackground());
                button.setText(item.getTitle());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener gets this row's menu and the button's index in menu order;
                        // with no listener, or when the listener answers false, the row closes.
                        if (onMenuItemClickListener == null
                                || !onMenuItemClickListener.onMenuItemClick(position, SwipeMenuLayout.this.menu, index)) {
                            setOffset(0);
                        }
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            // Pinned to the right edge; the translations in setOffset slide it in from beyond that
            // edge.
            addView(menuView, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.END));
            // Every row starts closed, which also hides the menu.
            setOffset(0);
        }

        int getMenuWidth() {
            return menuWidth;
        }

        int getOffset() {
            return offset;
        }

        void setOffset(int offset) {
            // Clamps to the range 0 to menuWidth: with a 300 px menu, a requested 350 becomes 300
            // and -20 becomes 0.
            this.offset = Math.max(0, Math.min(menuWidth, offset));
            content.setTranslationX(-this.offset);
            // At offset 0 the menu sits a full menuWidth to the right of its place; at offset
            // menuWidth it is back at the right edge, beside the shifted content.
            menuView.setTranslationX(menuWidth - this.offset);
            // The menu is invisible exactly when the row is fully closed.
            menuView.setVisibility(this.offset == 0 ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * Hands the list the adapter's rows wrapped in SwipeMenuLayouts.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only recycled views that this adapter made can be reused; any other convert view
            // counts as none.
            SwipeMenuLayout row = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
            // The wrapped adapter is offered its own old view, not the wrapper, to recycle.
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            // When the adapter returns a different view from the one offered, a new wrapper is
            // built with a fresh menu from the creator for this position's view type.
            if (row == null || content != row.content) {
                SwipeMenu menu = new SwipeMenu(getContext(), adapter.getItemViewType(position));
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeMenuLayout(content, menu);
            } else {
                // A reused row comes back closed, because it now shows another item.
                row.setOffset(0);
            }
            // A reused view now shows another position, so it is no longer tracked as the open
            // row.
            if (row == openRow) {
                openRow = null;
            }
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        /**
         * This and the remaining methods pass straight through to the wrapped adapter, so view
         * types, ids and observers match it and recycling still gets views of the right type.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
