package com.solronix.business.ui.base;

import android.support.v4.app.Fragment;

/**
 * 页面内嵌Fragment的基类 (the home banner's pages).
 */
public class BaseFragment extends Fragment {
}
