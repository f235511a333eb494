/*
 * The server stand-in's data (see README): stubs/data/catalogue.tsv, one record a line, its kind
 * first, then tab-separated fields. Services search, filter and sort these records.
 *   track    artist  album  title  genre  playcount
 *   station  id  name  genre  bitrate  listeners  artist - title now playing
 *   user     name  password
 *   regional  language  artist  album  title  playcount   (a regional chart's songs, RegionalCharts)
 */
package com.melrarex.phone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Catalogue {

    private static List<String[]> records;

    private Catalogue() {
    }

    /** The folder of the stand-ins' data. */
    public static Path dataDir() {
        return Paths.get(System.getProperty("user.dir"), "stubs", "data");
    }

    /** Every record of one kind, its fields after the kind. */
    public static synchronized List<String[]> all(String kind) {
        if (records == null) {
            records = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(dataDir().resolve("catalogue.tsv"), StandardCharsets.UTF_8)) {
                    if (line.isEmpty() || line.startsWith("#"))
                        continue;
                    records.add(line.split("\t", -1));
                }
            } catch (IOException e) {
                throw new IllegalStateException("stubs/data/catalogue.tsv", e);
            }
        }
        List<String[]> found = new ArrayList<>();
        for (String[] r : records)
            if (r[0].equals(kind)) {
                String[] fields = new String[r.length - 1];
                System.arraycopy(r, 1, fields, 0, fields.length);
                found.add(fields);
            }
        return Collections.unmodifiableList(found);
    }
}
