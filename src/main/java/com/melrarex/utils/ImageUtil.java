package com.melrarex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Picture helpers.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * The picture in the file, scaled to fit in maxW x maxH with its proportions kept; null if the
     * file is no readable picture.
     */
    public static Bitmap resize(String path, int maxW, int maxH) {
        if (path == null)
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0)
            return null;
        // decode at the smallest power-of-two reduction still at least the target size
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH)
            sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, opts);
        if (decoded == null)
            return null;
        float scale = Math.min((float) maxW / decoded.getWidth(), (float) maxH / decoded.getHeight());
        int w = Math.max(1, Math.round(decoded.getWidth() * scale));
        int h = Math.max(1, Math.round(decoded.getHeight() * scale));
        if (w == decoded.getWidth() && h == decoded.getHeight())
            return decoded;
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, w, h, true);
        if (scaled != decoded)
            decoded.recycle();
        return scaled;
    }
}
