package com.melrarex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.melrarex.phone.Device;
import com.melrarex.phone.DeviceContent;
import com.melrarex.phone.PhoneContextImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The artwork fetch FusionService runs after a scan on Wi-Fi, against the Last.fm and picture stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
public class FetchAllTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        PhoneContextImpl.reset();
        DeviceContent.install();
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    @After
    public void shutDown() throws Exception {
        Device.shutdown();
    }

    String[] row(String table, long id) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.melrarex.music.ExtrasProvider/" + table),
                null, "_id=?", new String[] { String.valueOf(id) }, null)) {
            assertTrue(c.moveToFirst());
            return new String[] { c.getString(1), c.getString(2) }; // *_updated, *_image_url
        }
    }

    @Test
    public void afterTheScanTheFetchStoresPicturesAndSetsTheBitSkippingRowsThatHaveIt() throws Exception {
        app.startService(new Intent(app, MediaPlaybackService.class));
        FirstRunTest.awaitScan(new Runnable() {
            public void run() {
            }
        });
        String localCover = row("albums", 1)[1]; // Night Roads: the MediaStore's album art, bit set by the scan
        FusionService fusion = PhoneContextImpl.service(FusionService.class);
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (fusion.isFetchAllRunning() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fusion.isFetchAllRunning());

        assertEquals(localCover, row("albums", 1)[1]);
        String[] album = row("albums", 2); // Salt and Silver: fetched
        assertEquals("4", album[0]);
        assertTrue(album[1], album[1].startsWith("http://pictures.example/album/"));
        assertNotNull(MusicUtils.getImageManager(app, "AlbumCovers").get(album[1]));
        assertNotNull(MusicUtils.getArtworkFromExtrasCache(app, 2, true, false));
        String[] artist = row("artists", 2); // Amira Solen
        assertEquals("4", artist[0]);
        assertNotNull(MusicUtils.getArtistPicture(app, 2, false, false));
    }
}
