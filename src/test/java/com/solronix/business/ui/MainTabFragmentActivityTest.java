/*
 * Checks two things on the main tab screen. A tap moves the selected state from the operation tab
 * to the tapped tab, and after a system recreation the tab content container hosts exactly one
 * fragment.
 */
package com.solronix.business.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solronix.business.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTabFragmentActivityTest {

    @Test
    public void tabBarSelectsTheTappedTab() {
        MainTabFragmentActivity main = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.tab_operation).isSelected());
        main.findViewById(R.id.tab_more).performClick();
        assertTrue(main.findViewById(R.id.tab_more).isSelected());
        assertFalse(main.findViewById(R.id.tab_operation).isSelected());
    }

    /** Recreated by the system, the screen shows one page of its first tab, not the old page under a new one. */
    @Test
    public void recreatedScreenShowsOnePage() {
        ActivityController<MainTabFragmentActivity> controller = Robolectric.buildActivity(MainTabFragmentActivity.class).setup();
        // recreate rebuilds the activity from its saved state, so any page the fragment manager
        // restores meets whatever page creation adds again.
        controller.recreate();
        MainTabFragmentActivity main = controller.get();
        // Runs queued transactions first, so a page added during creation is counted; a count of 2
        // would mean the old page sits under the new one.
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page.getId() == R.id.main_tab_content).count());
    }
}
