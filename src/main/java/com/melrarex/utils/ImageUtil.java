package com.melrarex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Decodes the image file at path, scaled down to fit maxW x maxH with its aspect ratio kept
     * (a smaller image keeps its size). Null if the file cannot be decoded.
     */
    public static Bitmap resize(String path, int maxW, int maxH) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;
            // decode at the largest power-of-two reduction that still covers the target
            int sample = 1;
            while (options.outWidth / (sample * 2) >= maxW && options.outHeight / (sample * 2) >= maxH)
                sample *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeFile(path, options);
            if (decoded == null)
                return null;
            float scale = Math.min(1f, Math.min((float) maxW / decoded.getWidth(), (float) maxH / decoded.getHeight()));
            if (scale >= 1f)
                return decoded;
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                    Math.max(1, Math.round(decoded.getHeight() * scale)), true);
            if (scaled != decoded)
                decoded.recycle();
            return scaled;
        } catch (RuntimeException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
