/*
 * Robolectric tests that drive the main tab screen through its lifecycle and check three
 * behaviours: the tapped tab takes the selection, the first tab's banner advances on a timer that
 * halts while the screen is stopped, and only one content fragment remains after recreation. Time
 * passes only when a test advances the main looper.
 */
package com.solronix.business.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solronix.business.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTabFragmentActivityTest {

    @Test
    public void tabBarSelectsTheTappedTab() {
        // setup() carries the activity through create, start and resume, so the operation tab is
        // already selected.
        MainTabFragmentActivity main = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.tab_operation).isSelected());
        main.findViewById(R.id.tab_more).performClick();
        assertTrue(main.findViewById(R.id.tab_more).isSelected());
        assertFalse(main.findViewById(R.id.tab_operation).isSelected());
    }

    /** The first tab's banner turns every 12 s from the start, and stands while the screen is stopped. */
    @Test
    public void bannerTurnsByItselfFromTheStart() {
        ActivityController<MainTabFragmentActivity> controller = Robolectric.buildActivity(MainTabFragmentActivity.class).setup();
        android.support.v4.view.ViewPager banner = controller.get().findViewById(R.id.ncvp_my_concern);
        int first = banner.getCurrentItem();
        // idleFor runs every main-looper task due within 12 seconds, so exactly one banner turn is
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(first + 1, banner.getCurrentItem());
        controller.pause().stop();
        // If the timer kept running while stopped, these 24 seconds would add two turns, and the
        // banner would reach first + 4 by the later check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(first + 2, banner.getCurrentItem());
    }

    /** Recreated by the system, the screen shows one page of its first tab, not the old page under a new one. */
    @Test
    public void recreatedScreenShowsOnePage() {
        ActivityController<MainTabFragmentActivity> controller = Robolectric.buildActivity(MainTabFragmentActivity.class).setup();
        controller.recreate();
        MainTabFragmentActivity main = controller.get();
        // Flushes fragment transactions queued by recreate so the count sees the settled state.
        main.getSupportFragmentManager().executePendingTransactions();
        // Two fragments in the content container would mean the restored page survived beneath the
        // new one.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page.getId() == R.id.main_tab_content).count());
    }
}
