/*
 * Callback with no arguments, invoked when the tunnel becomes idle.
 */
package com.melrarex.music.fd;

public interface TunnelIdleCallback {
    public void idle();
}
