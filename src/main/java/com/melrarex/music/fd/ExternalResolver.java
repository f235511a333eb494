package com.melrarex.music.fd;

/**
 * A resolver loaded from a file. Tunnel keeps these apart from the built-in ones; start() and
 * stop() put it into and take it out of the tunnel's resolvers.
 */
public abstract class ExternalResolver extends Resolver {

    public enum ErrorState { NoError, FileNotFound, FailedToLoad, AlreadyExists }

    protected final String m_filePath;

    protected ExternalResolver(String filePath) {
        m_filePath = filePath;
    }

    public String filePath() {
        return m_filePath;
    }

    public void start() {
        Tunnel.instance().addResolver(this);
    }

    public void stop() {
        Tunnel.instance().removeResolver(this);
    }
}
