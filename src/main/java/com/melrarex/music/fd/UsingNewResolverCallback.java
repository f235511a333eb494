/*
 * Callback taking the name and timeout of the resolver chosen next.
 */
package com.melrarex.music.fd;

public interface UsingNewResolverCallback {
    public void newResolver(String name, int timeout);
}
