/*
 * Hosts the chat tab. It holds a two-page pager with a contacts page and a conversation list,
 * switched by a segment control in the title bar. The current page is kept in step across the
 * pager, the segment control and the host activity's stored chat index. A search bar slides the
 * content away by the header height and then opens a search screen. The header height is measured
 * once after the first layout, and until then both the search tap and the return animation are
 * ignored. The return from search arrives as a LabelCount event, and the plus button's picker
 * result is forwarded to the conversation page.
 */
package com.solronix.business.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.event.LabelCount;
import com.solronix.business.im.ui.chatlist.ConversationListFragment;
import com.solronix.business.tools.AnimUtils;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.activity.ContactsSearchActivity;
import com.solronix.business.ui.activity.PickWorkContactActivity;
import com.solronix.business.ui.base.BaseFragment2;
import com.solronix.business.widget.DisableOnLayoutLinearLayout;
import com.solronix.business.widget.NoScrollViewPager;
import com.solronix.business.widget.segmentcontrol.SegmentControl;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;

public class MainChatFragment extends BaseFragment2 {

    /**
     * Filled once with contacts first and the conversation list second. Index 1 is taken as the
     * conversation list by the right-button visibility, the unread-message switch and
     * onActivityResult.
     */
    private LinkedList<Fragment> fragments = new LinkedList<>();
    private NoScrollViewPager viewPager;

    private DisableOnLayoutLinearLayout disableLayout;
    private LinearLayout searchLayout;
    private LinearLayout chatLayout;
    private ImageView searchIcon;
    private TextView searchDesc;
    private View headView;
    /**
     * -1 means "not measured yet". The one-shot layout listener replaces it with the header's
     * declared height.
     */
    private int headHeight = -1;
    /**
     * Set when the slide-out starts, and cleared only when a LabelCount event with count 2 brings
     * the search bar back.
     */
    private boolean transitioning = false;

    private AppVersionStore chatStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_chat, null, false);

        initTitleBar(view);

        titleBar.setTitle(MainTabFragmentActivity.TAB_NAMES);

        // Paired with the unregister in onDestroyView, so events only reach this fragment while
        // its view exists.
        EventBus.getDefault().register(this);

        chatLayout = (LinearLayout) view.findViewById(R.id.ll_main_chat);
        viewPager = (NoScrollViewPager) view.findViewById(R.id.vp_main_chat);
        // The page margin is given in pixels.
        viewPager.setPageMargin(20);

        chatStore = AppVersionStore.getInstance(getActivity());

        titleBar.setSegmentControlListener(new SegmentControl.OnSegmentControlClickListener() {

            @Override
            public void onSegmentSelected(int newIndex) {
                viewPager.setCurrentItem(newIndex);
            }
        });

        // Starts hidden; onPageSelected shows it only on page 1.
        titleBar.setRightButton(View.GONE, R.drawable.selector_plus_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = PickWorkContactActivity.newIntent(getActivity(), 20, null, (byte) 1);
                // 257 is the request code that onActivityResult matches to forward the picked
                // result to the conversation page.
                startActivityForResult(intent, 257);
            }
        });

        disableLayout = (DisableOnLayoutLinearLayout) view.findViewById(R.id.dolll_main_chat);

        searchIcon = (ImageView) view.findViewById(R.id.iv_go_search_icon);
        searchDesc = (TextView) view.findViewById(R.id.tv_go_search_desc);
        View searchContainer = view.findViewById(R.id.fl_go_search_container);
        searchContainer.setBackgroundColor(0xfff8f8f8);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_go_search);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until the header height is known and while a slide-out is already
                // running, so one search screen opens per tap.
                if (headHeight == -1 || transitioning)
                    return;

                transitioning = true;
                AnimUtils.animateOut(chatLayout, headHeight, 200, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Layout stays disabled for the whole slide-out and is released in
                        // onAnimationEnd after the search screen is started.
                        disableLayout.setDisableOnLayout(true);
                        // The host's content area gets the app background colour while the header
                        // is away. The return animation in onEvent sets it back to transparent.
                        Activity hostActivity = getActivity();
                        if (hostActivity instanceof MainTabFragmentActivity) {
                            ((MainTabFragmentActivity) hostActivity).getContentLayout().setBackgroundColor
                                    (hostActivity.getResources().getColor(R.color.beim_bg));
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // onEvent only reacts to LabelCount events whose text equals this same
                        // string.
                        Intent intent = ContactsSearchActivity.createIntent(getActivity(), "ChatFragment.class");
                        // Each local view is paired with the id of its counterpart in the search
                        // layout.
                        startSharedActivity(intent, Pair.create((View) searchLayout, R.id.ll_search),
                                Pair.create((View) searchIcon, R.id.iv_search_icon),
                                Pair.create((View) searchDesc, R.id.tv_search_desc));

                        disableLayout.setDisableOnLayout(false);
                    }
                });
            }
        });

        headView = view.findViewById(R.id.ll_head);
        headView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older versions only have
                // removeGlobalOnLayoutListener. Removing the listener limits the measurement to a
                // single pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    headView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    headView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Reads the declared layout height, not the measured height.
                headHeight = headView.getLayoutParams().height;
            }
        });
        setupPager();
        return view;
    }

    /**
     * 根据搜索页状态隐藏或恢复搜索栏
     *
     * @param labelCount
     */
    public void onEvent(LabelCount labelCount) {
        if (labelCount.getText().equals("ChatFragment.class")) {
            // Count 0 hides the three search views. Count 2 shows them and slides the content back
            // in, but only once the header height is known. Any other count does nothing.
            if (labelCount.getCount() == 0) {
                searchLayout.setVisibility(View.INVISIBLE);
                searchIcon.setVisibility(View.INVISIBLE);
                searchDesc.setVisibility(View.INVISIBLE);
            } else if (labelCount.getCount() == 2 && headHeight != -1) {
                // Clearing the flag here lets the search tap work again after a round trip.
                transitioning = false;
                searchLayout.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                searchDesc.setVisibility(View.VISIBLE);

                AnimUtils.animateIn(chatLayout, headHeight, 200, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        disableLayout.setDisableOnLayout(false);
                        // A new layout is requested once the disable flag is cleared, so the
                        // content lays out again after the animation.
                        chatLayout.requestLayout();

                        Activity hostActivity = getActivity();
                        if (hostActivity instanceof MainTabFragmentActivity) {
                            ((MainTabFragmentActivity) hostActivity).getContentLayout().setBackgroundColor
                                    (hostActivity.getResources().getColor(android.R
                                            .color.transparent));
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        disableLayout.setDisableOnLayout(true);
                        super.onAnimationStart(animation);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    // 共享元素转场，时长 200ms
    @SafeVarargs
    private final void startSharedActivity(final Intent intent, final Pair<View, Integer>... viewViewResIdPairs) {
        com.b.a.b.b.a(200L);
        intent.putExtras(com.b.a.a_2.a(getActivity(), viewViewResIdPairs).a());
        startActivity(intent);
        // Passing 0, 0 turns off the default activity transition animation.
        getActivity().overridePendingTransition(0, 0);
    }

    private void setupPager() {
        // setupPager runs on every onCreateView, while the list lives on the fragment. This guard
        // keeps it at two entries when the view is rebuilt.
        if (fragments.isEmpty()) {
            fragments.add(new ContactsFragment());
            fragments.add(new ConversationListFragment());
        }
        // Using the child fragment manager keeps the two pages tied to this fragment rather than
        // to the activity.
        viewPager.setAdapter(new ChatPagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Mirrors a page change into the segment control and the host's stored index; the
                // segment listener covers the opposite direction.
                titleBar.getSegmentControl().setCurrentIndex(position);
                if (getActivity() instanceof MainTabFragmentActivity) {
                    ((MainTabFragmentActivity) getActivity()).setCurrentChatIndex(position);
                }
                if (position == 1) {
                    titleBar.setRightButtonVisibility(View.VISIBLE);
                } else {
                    titleBar.setRightButtonVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Reopens on the page the host remembered, for example index 1 returns to the conversation
        // list.
        if (getActivity() instanceof MainTabFragmentActivity) {
            int index = ((MainTabFragmentActivity) getActivity()).getCurrentChatIndex();
            viewPager.setCurrentItem(index);
            titleBar.getSegmentControl().setCurrentIndex(index);
        }
        
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // An empty list means setupPager has not run yet, so there is no pager to update.
        if (fragments == null || fragments.isEmpty()) {
            return;
        }
        if (!hidden) {
            // 显示时恢复当前tab，有未读消息时切换到第二个tab
            if (getActivity() instanceof MainTabFragmentActivity) {
                int index = ((MainTabFragmentActivity) getActivity()).getCurrentChatIndex();
                viewPager.setCurrentItem(index);
                titleBar.getSegmentControl().setCurrentIndex(index);
            }
            // Checked after the restore, so unread messages override it: with 3 unread and a
            // remembered index of 0, the pager ends on page 1.
            if (chatStore.getUnreadCount() > 0) {
                viewPager.setCurrentItem(1);
                titleBar.getSegmentControl().setCurrentIndex(1);
            }
        }
    }

    /**
     * Serves the pre-built list. FragmentPagerAdapter keeps the pages it has added in the fragment
     * manager, so getItem is only asked for pages not yet added.
     */
    public class ChatPagerAdapter extends FragmentPagerAdapter {

        public ChatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }


        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 257:
                    if (fragments != null && !fragments.isEmpty()) {
                        // Index 1 should be the conversation list; the instanceof check skips the
                        // forward if it is not.
                        Fragment fg = fragments.get(1);
                        if (fg != null && fg instanceof ConversationListFragment) {
                            ((ConversationListFragment) fg).handleIncomingIntent(data);

                        }
                    }
                    break;

            }

        }
    }
}
