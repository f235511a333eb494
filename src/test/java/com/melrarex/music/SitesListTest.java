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

/** The SHOUTcast genre list, parsed as the app parses it, into SitesList's names. */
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
}
