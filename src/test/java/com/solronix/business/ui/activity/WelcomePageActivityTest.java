/*
 * Opens the welcome screen with its default intent, checks that the pager has at least one page,
 * and checks that the launch-now button starts the main tab screen directly, without swiping
 * through the pages first.
 */
package com.solronix.business.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.solronix.business.R;
import com.solronix.business.ui.MainTabFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomePageActivityTest {

    @Test
    public void startNowOpensTheMainScreen() {
        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.vp_welcome);
        // Only a lower bound is checked, so adding or removing welcome pages keeps this test valid
        // as long as one remains.
        assertTrue(pager.getAdapter().getCount() >= 1);
        welcome.findViewById(R.id.btn_launch_now).performClick();
        assertEquals(MainTabFragmentActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
