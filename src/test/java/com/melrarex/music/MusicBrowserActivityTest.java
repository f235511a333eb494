/*
 * Boots the device past first run, discarding its output into a null stream, and checks the
 * launcher's action bar. It must use tab navigation, with the tabs Songs, Online and Radio in that
 * order. Each tab's options menu must hold exactly one Settings item.
 */
package com.melrarex.music;

import static org.junit.Assert.assertEquals;

import com.actionbarsherlock.app.ActionBar;
import com.melrarex.phone.Device;
import com.melrarex.phone.PhoneContextImpl;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
public class MusicBrowserActivityTest {

    @Test
    public void launcherShowsItsThreeTabsEachWithSettingsOnce() throws Exception {
        StandIns.pastFirstRun();
        Device.boot(new PrintStream(OutputStream.nullOutputStream()));
        ActionBar bar = ((MusicBrowserActivity) Device.foreground()).getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(3, bar.getTabCount());
        String[] tabs = { "Songs", "Online", "Radio" };
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], bar.getTabAt(i).getText());
            // Each tab is tapped before its menu is read. Counting the items, rather than finding
            // one, makes a duplicated Settings item fail, with the tab name as the message.
            Device.step("tap " + tabs[i]);
            Menu menu = Device.optionsMenu();
            int settings = 0;
            for (int j = 0; j < menu.size(); j++)
                if ("Settings".equals(String.valueOf(menu.getItem(j).getTitle())))
                    settings++;
            assertEquals(tabs[i], 1, settings);
        }
        Device.shutdown();
    }
}
