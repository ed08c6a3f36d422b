/*
 * Switches which fragment shows in one container. In a single committed transaction it hides the
 * current fragment and adds or shows the next, so the hidden one stays attached and keeps its
 * state.
 */
package com.solronix.business.tools;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * 	Fragment切换辅助类
 */
public class FragmentSwitcher {

	private FragmentManager fragmentManager;

	public FragmentSwitcher(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}


	/**
	 * 	切换Fragment
	 * 	@param  containerId 切换后Fragment显示控件ID
	 *  @param  from        切换前Fragment
	 *  @param  to          切换后Fragment
 	 */
	public void switchFragment(int containerId, Fragment from, Fragment to) {
		// With a null manager the call does nothing.
		if (fragmentManager != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// Passing the same fragment twice commits nothing; otherwise the target is added to
			// containerId the first time and only shown on later switches.
			if (from != to) {
				if (!to.isAdded()) {
					transaction.hide(from).add(containerId, to).commit();
				} else {
					transaction.hide(from).show(to).commit();
				}
			}
		}
	}


}
