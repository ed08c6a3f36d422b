/*
 * Flattens all emoji sets into one ViewPager: loadPages cuts each set's emoji list into GridView
 * pages once and records in pageSets and setFirstPages which set each page belongs to and where
 * each set starts. Those two lists let pageChanged turn a global page number into a set index and
 * a place within that set, which is what the indicator and tool bar work with. Building is lazy
 * and happens once, on the first real showing or setPageSelect, so listeners should be set before
 * then.
 */
package com.solronix.business.im.widget.keyboard.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.solronix.business.im.widget.keyboard.adapter.EmojisAdapter;
import com.solronix.business.im.widget.keyboard.cache.EmojisCache;
import com.solronix.business.im.widget.keyboard.callback.OnEmojiItemListener;
import com.solronix.business.im.widget.keyboard.consts.EmojiType;
import com.solronix.business.im.widget.keyboard.entity.EmojiEntity;
import com.solronix.business.im.widget.keyboard.entity.EmojiSetEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji panel: every set of the emoji database (EmojisCache) laid out in pages of line x row
 * cells, the last cell of a page the delete key when the set shows one. The pages are made the
 * first time the panel shows with the database filled. Taps go to the item listeners; page changes
 * to the indicator (by pages of the current set) and, as set positions, to the item listeners.
 */
public class EmojisPageView extends ViewPager {

    /**
     * Receives page counts and positions counted within the current set, never global page
     * numbers.
     */
    public interface OnEmojiPagerChangedListener {
        void onEmojiPagerInitFinish(int count);

        void onEmojiPagerCountChanged(int pageCount);

        void playTo(int position);

        void playBy(int startPosition, int nextPosition);
    }

    private static final String DEL_FILE_NAME = "emoji_del";

    /**
     * Filled once by loadPages and never cleared; its being non-empty marks the pages as built.
     */
    private final List<View> pages = new ArrayList<>();
    /**
     * For each page, the index of its set, and for each set its first page.
     */
    private final List<Integer> pageSets = new ArrayList<>();
    private final List<Integer> setFirstPages = new ArrayList<>();
    private final List<OnEmojiItemListener> itemListeners = new ArrayList<>();
    private OnEmojiItemListener itemListener;
    private OnEmojiPagerChangedListener indicatorListener;
    private int oldPage;

    public EmojisPageView(Context context) {
        this(context, null);
    }

    public EmojisPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageChanged(position);
            }
        });
    }

    public void setOnIndicatorListener(OnEmojiPagerChangedListener listener) {
        this.indicatorListener = listener;
    }

    public void setOnEmojiItemListener(OnEmojiItemListener listener) {
        this.itemListener = listener;
    }

    public void addOnEmojiItemListener(OnEmojiItemListener listener) {
        itemListeners.add(listener);
    }

    /**
     * Shows the first page of the set at this position.
     */
    public void setPageSelect(int position) {
        // Builds the pages first, since a set position maps to a page only once setFirstPages is
        // filled; out-of-range positions are ignored.
        loadPages();
        if (position >= 0 && position < setFirstPages.size()) {
            setCurrentItem(setFirstPages.get(position), false);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also requires every ancestor to be visible, so pages are built only when the
        // panel is really on screen.
        if (visibility == VISIBLE && isShown()) {
            loadPages();
        }
    }

    private void loadPages() {
        if (!pages.isEmpty()) {
            return;
        }
        List<EmojiSetEntity> sets = EmojisCache.getInstance(getContext()).getAllEmojiSetEntities(getContext());
        // 8 dp base padding and 48 dp rows; the set's own itemPadding is added to the padding.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        int itemHeight = (int) (48 * getResources().getDisplayMetrics().density);
        for (int s = 0; s < sets.size(); s++) {
            EmojiSetEntity set = sets.get(s);
            // Emojis per page; e.g. 3 lines x 7 rows with the delete key gives 20, so 45 emojis
            // make pages of 20, 20 and 5.
            int perPage = set.getLine() * set.getRow() - (set.isShowDelBtn() ? 1 : 0);
            if (perPage <= 0) {
                continue;
            }
            // Recorded before the set's pages are added, so it is the global index of the set's
            // first page.
            setFirstPages.add(pages.size());
            List<EmojiEntity> emojis = set.getEmojiList();
            for (int start = 0; start < emojis.size(); start += perPage) {
                // Copied out of subList so padding and the delete cell never change the set's own
                // list.
                List<EmojiEntity> cells = new ArrayList<>(emojis.subList(start, Math.min(emojis.size(), start + perPage)));
                if (set.isShowDelBtn()) {
                    // Nulls fill a short last page so the delete key always lands in the final
                    // cell; e.g. 5 emojis get 15 nulls then the delete key, 21 cells.
                    while (cells.size() < perPage) {
                        cells.add(null);
                    }
                    cells.add(new EmojiEntity(EmojiType.FACE_TYPE_DEL, DEL_FILE_NAME, ""));
                }
                GridView grid = new GridView(getContext());
                grid.setNumColumns(set.getRow());
                grid.setVerticalSpacing(set.getVerticalSpacing());
                grid.setSelector(android.R.color.transparent);
                EmojisAdapter adapter = new EmojisAdapter(getContext(), cells);
                adapter.setHeight(itemHeight, padding + set.getItemPadding());
                // Taps from every grid reach both the single listener and the listener list;
                // display and page-change events from the adapter are dropped.
                adapter.setOnItemListener(new OnEmojiItemListener() {
                    @Override
                    public void onItemClick(EmojiEntity emojiEntity) {
                        if (itemListener != null) {
                            itemListener.onItemClick(emojiEntity);
                        }
                        for (OnEmojiItemListener l : itemListeners) {
                            l.onItemClick(emojiEntity);
                        }
                    }

                    @Override
                    public void onItemDisplay(EmojiEntity emojiEntity) {
                    }

                    @Override
                    public void onPageChangeTo(int position) {
                    }
                });
                grid.setAdapter(adapter);
                pages.add(grid);
                pageSets.add(s);
            }
        }
        // With no pages the pager gets no adapter, and since pages stays empty the next showing
        // tries again.
        if (pages.isEmpty()) {
            return;
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Page views live in pages and are re-added when needed, so each is built only once
            // however often it scrolls away.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        if (indicatorListener != null) {
            // The pager starts on page 0, the first set's first page, so the indicator starts with
            // that set's page count.
            indicatorListener.onEmojiPagerInitFinish(pagesOfSet(0));
        }
    }

    private int pagesOfSet(int set) {
        int count = 0;
        for (int s : pageSets) {
            if (s == set) {
                count++;
            }
        }
        return count;
    }

    private void pageChanged(int page) {
        int set = pageSets.get(page);
        // oldPage is clamped to the last page so a stale index cannot throw.
        int oldSet = pageSets.get(Math.min(oldPage, pageSets.size() - 1));
        if (indicatorListener != null) {
            // Entering another set resizes the indicator and jumps to the page's place in it; e.g.
            // with sets starting at pages 0 and 3, page 4 is place 1 of set 1.
            if (set != oldSet) {
                indicatorListener.onEmojiPagerCountChanged(pagesOfSet(set));
                indicatorListener.playTo(page - setFirstPages.get(set));
            } else {
                indicatorListener.playBy(oldPage - setFirstPages.get(set), page - setFirstPages.get(set));
            }
        }
        // Item listeners hear only set changes and reselection of the same page; moves within a
        // set send them nothing.
        if (set != oldSet || page == oldPage) {
            if (itemListener != null) {
                itemListener.onPageChangeTo(set);
            }
            for (OnEmojiItemListener l : itemListeners) {
                l.onPageChangeTo(set);
            }
        }
        oldPage = page;
    }
}
