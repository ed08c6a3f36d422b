/*
 * Builds LaunchActivity twice in one test. The first build shows the launch image and moves to
 * login only when the button is clicked. The second build skips the launch page and starts
 * LoginActivity directly.
 */
package com.solronix.business.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solronix.business.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void firstStartShowsLaunchPageThenLaterStartsGoToLogin() {
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertNotNull(first.findViewById(R.id.activity_launch_iv));
        first.findViewById(R.id.activity_launch_btn).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // This second build sees what the first button click stored, so the image view is absent
        // and login is started during setup.
        LaunchActivity later = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertNull(later.findViewById(R.id.activity_launch_iv));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
