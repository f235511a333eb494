package com.melrarex.music;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The SHOUTcast directory, parsed as the app parses it, into SitesList's parallel lists. */
@RunWith(RobolectricTestRunner.class)
public class SitesListTest {

    private static final String DIR = "http://api.shoutcast.com/legacy/";
    private static final String KEY = "k=YOUR_SHOUTCAST_API_KEY";

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    private static SitesList parse(String url, int selection) throws Exception {
        MyXMLHandler.sitesList = null;
        XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        xr.setContentHandler(new MyXMLHandler(selection));
        xr.parse(new InputSource(new URL(url).openStream()));
        return MyXMLHandler.sitesList;
    }

    @Test
    public void genreListFillsNamesOnly() throws Exception {
        SitesList genres = parse(DIR + "genrelist?" + KEY, 2);
        assertEquals("[Jazz, Pop, Rock]", genres.getName().toString());
        assertEquals(0, genres.getId().size());
    }

    @Test
    public void genreStationsAreParallelAndByListeners() throws Exception {
        SitesList rock = parse(DIR + "genresearch?" + KEY + "&genre=Rock", 1);
        assertEquals("[1005, 1001]", rock.getId().toString());
        assertEquals("[Rock Relay, Night Drive Radio]", rock.getName().toString());
        assertEquals("[192, 128]", rock.getBitrate().toString());
        assertEquals("[760, 540]", rock.getListeners().toString());
        assertEquals("[The Quiet Hours - Mile Markers, The Quiet Hours - Lantern Light]",
                rock.getRecentlyPlayed().toString());
        assertEquals("[audio/mpeg, audio/mpeg]", rock.getType().toString());
    }

    @Test
    public void topStationsAreLimitedAndSearchFindsByName() throws Exception {
        SitesList top = parse(DIR + "Top500?f=json&" + KEY + "&limit=2", 1);
        assertEquals("[1002, 1005]", top.getId().toString());
        SitesList found = parse(DIR + "stationsearch?" + KEY + "&search=harbour", 1);
        assertEquals("[Harbour FM]", found.getName().toString());
        assertEquals("[1002]", found.getId().toString());
    }
}
