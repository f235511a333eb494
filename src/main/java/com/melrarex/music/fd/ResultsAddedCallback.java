/*
 * Callback taking a query id and the list of results added for it.
 */
package com.melrarex.music.fd;

import java.util.ArrayList;

public interface ResultsAddedCallback {
    public void resultsAdded(String qid, ArrayList<Result> results);
}
