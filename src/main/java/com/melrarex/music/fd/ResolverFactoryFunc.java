/*
 * Declares an interface with no methods to implement.
 */
package com.melrarex.music.fd;

public interface ResolverFactoryFunc {
}
