/*
 * Callback taking the id of a query whose search completed.
 */
package com.melrarex.music.fd;

public interface SearchCompletedCallback {
    public void searchCompleted(String qid);
}
