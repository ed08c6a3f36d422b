/*
 * Shows the welcome pages. onCreate inflates the layout and binds the views. initPages builds a
 * list of page type codes and deletes two directories on external storage. initViewPager then
 * gives a copy of that list to an inner FragmentPagerAdapter, which maps each code to a cached
 * fragment. Code 1 always comes first, and code 3 is added only when the customization spec has a
 * non-empty buddy name. The adapter writes back into the activity's fragment fields from both
 * getItem and instantiateItem, so those fields follow the instances the pager actually holds.
 */
package com.solronix.business.ui.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.solronix.business.R;
import com.solronix.business.config.UserCustomization;
import com.solronix.business.domain.http.SpecVersionDomain;
import com.solronix.business.ui.base.BaseFragmentActivity;
import com.solronix.business.ui.fragment.WelcomePageOneFragment;
import com.solronix.business.ui.fragment.WelcomePageThreeFragment;
import com.solronix.business.ui.fragment.WelcomePageTwoFragment;
import com.solronix.business.widget.indicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎界面
 */
public class WelcomePageActivity extends BaseFragmentActivity {
    /**
     * 欢迎介绍页，第一页
     */
    private WelcomePageOneFragment pageOneFragment;
    /**
     * 欢迎介绍页，第二页
     */
    private WelcomePageTwoFragment pageTwoFragment;
    /**
     * 欢迎介绍页，第三页
     */
    private WelcomePageThreeFragment pageThreeFragment;
    /**
     * 页类型列表
     */
    private List<Byte> pageTypes;
    /**
     * VP - 引导页
     */
    @Bind(R.id.vp_welcome)
    ViewPager vp_welcome;
    /**
     * VP绑定的指示器
     */
    @Bind(R.id.cpi_welcome)
    CirclePageIndicator cpi_welcome;

    /**
     * 欢迎界面，第一页
     * @return Fragment
     */
    public WelcomePageOneFragment getPageOneFragment() {
        // Stays null until the pager has created or restored page one.
        return pageOneFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_welcome_page);
        ButterKnife.bind(this);
        /* 初始化介绍页 */
        initPages();
        /* 初始化 VP */
        initViewPager();
    }

    /**
     * 初始化介绍页列表
     */
    private void initPages() {
        /* 第一页始终显示 */
        pageTypes = new ArrayList<>();
        pageTypes.add((byte) 1);

        /* 加载客户化配置信息 */
        SpecVersionDomain specVersion = UserCustomization.getSpecVersion();
        // A null spec or an empty buddy name leaves only page 1.
        if (specVersion != null && !TextUtils.isEmpty(specVersion.getBuddyName())) {
            pageTypes.add((byte) 3);
        }

        /* 删除 AndroidWT 与 wltlib 目录 */
        File file = new File(Environment.getExternalStorageDirectory() + "/AndroidWT/");
        // A path that does not exist is neither a file nor a directory, so deleteRecursively does
        // nothing for it.
        deleteRecursively(file);
        File file2 = new File(Environment.getExternalStorageDirectory() + "/wltlib/");
        deleteRecursively(file2);
    }

    /**
     * 初始化 VP
     */
    private void initViewPager() {
        vp_welcome.setAdapter(new WelcomePagerAdapter(getSupportFragmentManager(), pageTypes));
        vp_welcome.setCurrentItem(0);
        cpi_welcome.setViewPager(vp_welcome);
        // With one page there is nothing to page between, so the indicator is hidden; for example,
        // no buddy name gives pageTypes [1].
        if (pageTypes.size() == 1) {
            cpi_welcome.setVisibility(View.GONE);
        }
    }

    /**
     * 递归删除给定文件或目录
     * @param file File
     */
    public static void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
        }
        else if (file.isDirectory()) {
            // Children are deleted depth-first before the directory itself, because File.delete
            // fails on a non-empty directory. A null from listFiles leads straight to deleting the
            // directory.
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
            }
            else {
                for (File child : files) {
                    deleteRecursively(child);
                }
                file.delete();
            }
        }
    }

    /**
     * 生命周期-onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    /**
     * 类 - WelcomePageActivity Adapter
     */
    private class WelcomePagerAdapter extends FragmentPagerAdapter {
        /**
         * 页面类型
         */
        private List<Byte> types = new ArrayList<>();

        public WelcomePagerAdapter(FragmentManager fm, List<Byte> pageTypes) {
            super(fm);
            // The adapter keeps its own copy, so its page count does not follow later changes to
            // pageTypes.
            types.addAll(pageTypes);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass can return a fragment the FragmentManager already holds instead of
            // calling getItem. The fields are therefore re-pointed to the returned instance, and
            // page three gets its activity set again.
            Object item = super.instantiateItem(container, position);
            if (item instanceof WelcomePageOneFragment) {
                pageOneFragment = (WelcomePageOneFragment) item;
            } else if (item instanceof WelcomePageThreeFragment) {
                pageThreeFragment = (WelcomePageThreeFragment) item;
                pageThreeFragment.setActivity(WelcomePageActivity.this);
            }
            return item;
        }

        @Override
        public Fragment getItem(int position) {
            byte type = types.get(position);
            Fragment fragment;
            // Any code other than 1 or 2 is shown as page three, and each fragment is created once
            // and cached in its field.
            if (type == 1){
                if (pageOneFragment == null) {
                    pageOneFragment = new WelcomePageOneFragment();
                }
                fragment = pageOneFragment;
            } else if (type == 2) {
                if (pageTwoFragment == null) {
                    pageTwoFragment = new WelcomePageTwoFragment();
                }
                fragment = pageTwoFragment;
            }else{
                if (pageThreeFragment == null) {
                    pageThreeFragment = new WelcomePageThreeFragment();
                    pageThreeFragment.setActivity(WelcomePageActivity.this);
                }
                fragment = pageThreeFragment;
            }
            return fragment;
        }
    }

}
