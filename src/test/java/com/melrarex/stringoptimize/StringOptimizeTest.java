/*
 * Checks that optimizeStringSimple lower-cases text, turns underscores into spaces, drops symbols,
 * bracketed years, web and e-mail addresses, trims and collapses spaces, and gives "" for null or
 * empty input.
 */
package com.melrarex.stringoptimize;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringOptimizeTest {

    private final StringOptimize optimize = new StringOptimize();

    @Test
    public void simplifiesToLowerCaseWordsWithoutSitesDigitsOrSymbols() {
        assertEquals("the quiet hours lantern light",
                optimize.optimizeStringSimple("  The_Quiet Hours -- Lantern Light (2012) www.songs.pk  "));
        assertEquals("mail me", optimize.optimizeStringSimple("Mail me @ fan@example.com"));
    }

    @Test
    public void nullOrEmptyGivesEmpty() {
        assertEquals("", optimize.optimizeStringSimple(null));
        assertEquals("", optimize.optimizeStringSimple(""));
    }
}
