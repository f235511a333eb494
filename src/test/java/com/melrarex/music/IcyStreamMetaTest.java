/*
 * Checks how IcyStreamMeta splits an ICY StreamTitle value into artist and title, and reads live
 * metadata from a stream URL served by the local server that StandIns starts. The parsing tests
 * feed raw metadata strings straight to parseMetadata.
 */
package com.melrarex.music;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric, like every test that uses the server stand-in: one sandbox, one server. */
@RunWith(RobolectricTestRunner.class)
public class IcyStreamMetaTest {

    /**
     * refreshMeta is not called here, so the URL only serves to construct the object.
     */
    private static IcyStreamMeta parsed(String metadata) {
        IcyStreamMeta meta = new IcyStreamMeta("http://streams.example/stream/0");
        meta.parseMetadata(metadata);
        return meta;
    }

    @Test
    public void artistIsBeforeTheFirstDash() {
        // Only the first space-dash-space splits the value; later dashes stay in the title, and
        // the trailing NUL padding reaches neither field.
        IcyStreamMeta m = parsed("StreamTitle='Jay - Z - Song - Remix';StreamUrl='';\0\0\0");
        assertEquals("Jay", m.getArtist());
        assertEquals("Z - Song - Remix", m.getTitle());
    }

    @Test
    public void withoutDashTheWholeValueIsTheTitle() {
        IcyStreamMeta m = parsed("StreamTitle='Station Jingle';");
        assertEquals("", m.getArtist());
        assertEquals("Station Jingle", m.getTitle());
        // a hyphen inside a word is no separator
        assertEquals("", parsed("StreamTitle='Re-Up';").getArtist());
    }

    @Test
    public void apostropheInsideTheTitleIsKept() {
        // The value ends at a quote followed by a semicolon, not at the first apostrophe.
        IcyStreamMeta m = parsed("StreamTitle='The Band - Don't Stop';StreamUrl='http://x';");
        assertEquals("The Band", m.getArtist());
        assertEquals("Don't Stop", m.getTitle());
    }

    @Test
    public void noStreamTitleGivesEmptyNotNull() {
        IcyStreamMeta m = parsed("StreamUrl='http://x';");
        assertEquals("", m.getArtist());
        assertEquals("", m.getTitle());
    }

    @Test
    public void readsTheCurrentSongFromTheStream() throws Exception {
        // refreshMeta fetches and parses each stream's current metadata. A title with no separator
        // again leaves the artist empty.
        StandIns.start();
        IcyStreamMeta m = new IcyStreamMeta("http://streams.example/stream/1002");
        m.refreshMeta();
        assertEquals("Amira Solen", m.getArtist());
        assertEquals("Tidewater", m.getTitle());

        m = new IcyStreamMeta("http://streams.example/stream/1004");
        m.refreshMeta();
        assertEquals("", m.getArtist());
        assertEquals("Station Jingle", m.getTitle());
    }
}
