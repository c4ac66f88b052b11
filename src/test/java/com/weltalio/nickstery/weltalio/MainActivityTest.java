/*
 * Checks the tabs startApp builds: three of them, with tab1 shown and tab2 hidden, and selecting
 * the second tab swaps which fragment is visible through the TabListener.
 */
package com.weltalio.nickstery.weltalio;

import android.app.ActionBar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithThreeTabs() {
        start(ANNA);
        ActionBar bar = activity.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Избранное", bar.getTabAt(1).getText());
        assertTrue(activity.tab1.isVisible());
        assertFalse(activity.tab2.isVisible());

        bar.selectTab(bar.getTabAt(1));
        waitFor(() -> activity.tab2.isVisible());
        assertFalse(activity.tab1.isVisible());
    }
}
