/*
 * Part of the server stand-in (see README): registers every web service stand-in with the
 * server. The phone calls registerAll() at boot after Server.start(), and so do tests.
 */
package com.melrarex.phone;

public final class Services {

    private Services() {
    }

    /**
     * Registers the SHOUTcast directory and tune-in, the radio streams, Last.fm, Echo Nest, the
     * regional charts, image search, the picture host, search suggestions, YouTube and the resolver
     * service. It also installs the namespace-aware SAX parser factory Android has, which
     * the app's directory parsing needs.
     */
    public static void registerAll() {
        Shoutcast.register();
        RadioStreams.register();
        LastFm.register();
        EchoNest.register();
        RegionalCharts.register();
        ImageSearch.register();
        Images.register();
        Server.handle("suggestqueries.google.com", new SuggestService());
        YouTube.register();
        Tunes.register();
        AndroidSaxParserFactory.install();
    }
}
