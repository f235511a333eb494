/*
 * Abstract base for a resolver, giving its name, weight, timeout, version, type and resolve step.
 */
package com.melrarex.music.fd;

public abstract class Resolver {
    
	public abstract  String name();
    public abstract  int weight();
    public abstract  int timeout();
    public abstract  int version();
    
    public abstract  String type();
    public abstract  void resolve( Query query );
}
