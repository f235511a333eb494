/*
 * Stand-in for a resolver script (see README): a JavaScript resolver, as the app loads from its
 * resolver folder (the phone copies this file there). It searches the resolver service stand-in,
 * tunes.example (stubs/phone/.../Tunes.java), and hands the tracks it finds to the app.
 */
var resolver = {
    name: "Tunes",
    weight: 90,
    timeout: 5,
    version: 1,
    type: "music",

    get: function (path) {
        var s = new java.util.Scanner(new java.net.URL("http://tunes.example" + path).openStream(), "UTF-8");
        var body = s.useDelimiter("\\A").hasNext() ? String(s.next()) : "";
        s.close();
        return helper.JSONParse(body);
    },

    report: function (qid, reply) {
        var results = [];
        var found = reply && reply.results ? reply.results : [];
        for (var i = 0; i < found.length; i++) {
            var t = found[i];
            results.push({ artist: t.artist, album: t.album, track: t.track, url: t.url, duration: t.duration,
                bitrate: t.bitrate, mimetype: t.mimetype, source: "Tunes" });
        }
        helper.addTrackResults({ qid: qid, results: results });
    },

    search: function (qid, text) {
        this.report(qid, this.get("/search?q=" + java.net.URLEncoder.encode(text, "UTF-8")));
    },

    resolve: function (qid, artist, album, track) {
        var enc = function (s) { return java.net.URLEncoder.encode(s || "", "UTF-8"); };
        this.report(qid, this.get("/resolve?artist=" + enc(artist) + "&album=" + enc(album) + "&track=" + enc(track)));
    }
};
