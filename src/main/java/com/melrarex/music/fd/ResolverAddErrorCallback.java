/*
 * Receives a resolver's name, path and ExternalResolver error state.
 */
package com.melrarex.music.fd;

public interface ResolverAddErrorCallback {
	
	public void resolverAdded(String name, String path, ExternalResolver.ErrorState error);
}
