package com.melrarex.music;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.actionbarsherlock.app.ActionBar;

@RunWith(RobolectricTestRunner.class)
public class MusicBrowserActivityTest {

    @Test
    public void launcherShowsItsThreeTabs() {
        StandIns.pastFirstRun();
        MusicBrowserActivity activity = Robolectric.setupActivity(MusicBrowserActivity.class);
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(3, bar.getTabCount());
        assertEquals("Songs", bar.getTabAt(0).getText());
        assertEquals("Online", bar.getTabAt(1).getText());
        assertEquals("Radio", bar.getTabAt(2).getText());
    }
}
