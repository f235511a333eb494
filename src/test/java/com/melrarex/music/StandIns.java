package com.melrarex.music;

import com.melrarex.phone.Server;
import com.melrarex.phone.Services;

/** Test setup: the server stand-in with every service, and Android's namespace-aware SAX parser. */
final class StandIns {

    private StandIns() {
    }

    static void start() throws Exception {
        Server.start();
        Services.registerAll(); // also sets javax.xml.parsers.SAXParserFactory
    }
}
