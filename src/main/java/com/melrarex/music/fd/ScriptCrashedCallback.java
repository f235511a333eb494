/*
 * Callback taking the file path of a script that crashed.
 */
package com.melrarex.music.fd;

public interface ScriptCrashedCallback {
    public void scriptCrashed(String scriptPath);
}
