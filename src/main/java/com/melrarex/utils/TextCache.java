package com.melrarex.utils;

/**
 * A store of string values by key.
 */
public interface TextCache {

	/** Stores value under key, replacing any earlier value. */
	void put(String key, String value);

	/** The value stored under key, or null if there is none. */
	String get(String key);
}
