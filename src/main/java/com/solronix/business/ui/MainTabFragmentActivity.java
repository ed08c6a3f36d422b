/*
 * Hosts the five main tabs in one container. Each tab's page is created on its first visit and
 * pages are swapped through FragmentSwitcher when a tab is tapped. tabFragments holds the pages by
 * tab index, currentFragment tracks the one on screen, and currentTab turns a tap on the selected
 * tab into a no-op. On start it also fetches the home banners in the background. The chat page's
 * sub-tab index is kept here, outside the page, through getCurrentChatIndex and
 * setCurrentChatIndex.
 */
package com.solronix.business.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.config.BannerUrlCache;
import com.solronix.business.domain.http.HttpBannerPicsDomain;
import com.solronix.business.tools.AppUpdatePrefs;
import com.solronix.business.tools.FragmentSwitcher;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseFragmentActivity;
import com.solronix.business.ui.fragment.MainChatFragment;
import com.solronix.business.ui.fragment.MoreFragment;
import com.solronix.business.ui.fragment.MsgFragment;
import com.solronix.business.ui.fragment.OperationFragment;
import com.solronix.business.ui.fragment.WorkbenchFragment;

/**
 * 主界面: the tab bar (operations, data, messages, chat, more) over the content of the selected
 * tab.
 */
public class MainTabFragmentActivity extends BaseFragmentActivity {
    /**
     * 沟通页的分页: contacts, conversations.
     */
    public static final String[] TAB_NAMES = {"通讯录", "消息"};

    /**
     * These are the clickable tab views in index order; a position here is the index that
     * selectTab and createTabFragment use.
     */
    private static final int[] TAB_IDS = {R.id.tab_operation, R.id.tab_data, R.id.tab_msg, R.id.tab_chat, R.id.tab_more};

    /**
     * One slot per tab, null until that tab's page is first opened.
     */
    private final Fragment[] tabFragments = new Fragment[TAB_IDS.length];
    private FragmentSwitcher fragmentSwitcher;
    private Fragment currentFragment;
    /**
     * Set to -1 so the first selectTab(0) isn't skipped as a reselection.
     */
    private int currentTab = -1;
    private int currentChatIndex = 0;
    private boolean hasUnreadContacts = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_main_tab);
        fragmentSwitcher = new FragmentSwitcher(getSupportFragmentManager());
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int index = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        // After the activity is recreated, the manager brings back pages in the content container
        // that the new, empty tabFragments doesn't know. Removing them leaves the page that
        // selectTab(0) adds as the only one.
        if (savedInstanceState != null && getSupportFragmentManager().getFragments() != null) {
            FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f != null && f.getId() == R.id.main_tab_content) {
                    restored.remove(f);
                }
            }
            restored.commit();
        }
        selectTab(0);
        new BannerTask().execute();
    }

    /**
     * Fetches the home banners into BannerUrlCache (and keeps them for the next start); the banner
     * pages show them when they next resume.
     */
    private class BannerTask extends AsyncTask<Void, Void, HttpBannerPicsDomain> {
        @Override
        protected HttpBannerPicsDomain doInBackground(Void... params) {
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            if (info == null) {
                return null;
            }
            // The same millisecond time goes into the token and, as text, into the request, so
            // both carry the same moment.
            long time = System.currentTimeMillis();
            return HttpApi.getBannerPics(info.generateToken(time), String.valueOf(time));
        }

        @Override
        protected void onPostExecute(HttpBannerPicsDomain result) {
            // A null result, a non-200 code or a missing list leaves the cached and saved banners
            // as they were.
            if (result != null && result.code == 200 && result.getData() != null && result.getData().getBannerPics() != null) {
                BannerUrlCache.getInstance(appContext).setBannerPics(result.getData().getBannerPics());
                AppUpdatePrefs.saveBannerPics(appContext, result.getData().getBannerPics());
            }
        }
    }

    /**
     * Marks the tab at index selected and the others not, and shows its page (made on the first
     * visit, then kept) in place of the one shown; a tab without a page leaves the shown one.
     */
    public void selectTab(int index) {
        if (index == currentTab) {
            return;
        }
        // Tab highlighting and currentTab change before the page is looked up.
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(i == index);
        }
        currentTab = index;
        Fragment page = tabFragments[index];
        if (page == null) {
            page = tabFragments[index] = createTabFragment(index);
        }
        if (page == null) {
            return;
        }
        // The very first page is added directly, as nothing is shown yet to switch from; later
        // pages go through FragmentSwitcher together with the outgoing page.
        if (currentFragment == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_tab_content, page).commit();
        } else {
            fragmentSwitcher.switchFragment(R.id.main_tab_content, currentFragment, page);
        }
        currentFragment = page;
    }

    /**
     * The page of the tab at index.
     */
    private Fragment createTabFragment(int index) {
        // Indices follow TAB_IDS: operations, data (WorkbenchFragment), messages, chat, more.
        switch (index) {
            case 0:
                return new OperationFragment();
            case 1:
                return new WorkbenchFragment();
            case 2:
                return new MsgFragment();
            case 3:
                return new MainChatFragment();
            case 4:
                return new MoreFragment();
            default:
                return null;
        }
    }

    public int getCurrentChatIndex() {
        return currentChatIndex;
    }

    public void setCurrentChatIndex(int currentChatIndex) {
        this.currentChatIndex = currentChatIndex;
    }

    public boolean isHasUnreadContacts() {
        return hasUnreadContacts;
    }
}
