package com.solronix.business.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solronix.business.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
