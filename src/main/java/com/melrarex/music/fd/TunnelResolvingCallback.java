/*
 * Callback taking the id of the query being resolved.
 */
package com.melrarex.music.fd;

public interface TunnelResolvingCallback {
    public void resolving(String qid);
}
