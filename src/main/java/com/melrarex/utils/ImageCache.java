/*
 * Stores and looks up Bitmaps by a string key.
 */
package com.melrarex.utils;

import android.graphics.Bitmap;

public interface ImageCache {
	
	void put(String key, Bitmap bitmap);
	Bitmap get(String key);
}
