/*
 * Builds two radio screens while binding to the playback service is refused, and checks that each
 * still comes up with its window shown.
 */
package com.melrarex.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio screens whose bind to the playback service is refused (Robolectric's own service manager, told to refuse it). */
@RunWith(RobolectricTestRunner.class)
public class ServiceBindFailureTest {

    @Test
    public void radioScreensStartWithoutThePlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        // declareComponentUnbindable makes any bindService to MediaPlaybackService fail for this
        // application during each activity's setup.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaPlaybackService.class));
        assertTrue(Robolectric.buildActivity(AllGenres.class).setup().get().getWindow().getDecorView().isShown());
        // Unlike AllGenres, TopRadioStations is built with a shoutcast_url extra in its intent.
        Intent top = new Intent(app, TopRadioStations.class)
                .putExtra("shoutcast_url", "http://api.shoutcast.com/legacy/Top500?k=YOUR_SHOUTCAST_API_KEY");
        assertTrue(Robolectric.buildActivity(TopRadioStations.class, top).setup().get().getWindow().getDecorView().isShown());
    }
}
