package com.melrarex.music.fd;

import java.util.ArrayList;

/**
 * Decides which results a query keeps. Every result is kept.
 */
public class Filter {

    public static ArrayList<Result> filterResults(ArrayList<Result> results) {
        return results == null ? new ArrayList<Result>() : results;
    }
}
