/*
 * Caches images keyed by URL in two tiers: one memory LRU of bitmaps shared by every instance, and
 * files named by getHash(url) in a namespace folder of the app's external cache. get reads memory
 * first, falls back to the file and promotes a file hit into memory, while put writes to both.
 * fetchImage and fetchImageCustom download over HTTP; the latter spools the body to a temporary
 * file to choose a sample size before decoding. contains, getAbsolutePath, clean and cleanup all
 * find files through getHash, so changing the hashing leaves existing files unreachable.
 */
package com.melrarex.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class ImageManager implements ImageCache {
    /**
     * Log tag for every message of this class; verbose and warning output is gated by LavaUtils
     * flags.
     */
    private final static String TAG = "ImageManager";

    /**
     * Resolves getExternalCacheDir() on each file operation, so a replaced context changes where
     * files are read and written.
     */
    private Context mContext;

    private static final int CONNECTION_TIMEOUT_MS = 10000;

    private static final int SOCKET_TIMEOUT_MS = 10000;

    /**
     * Static, so the first constructed instance sizes it and every later instance, whatever its
     * namespace, shares the same entries and capacity.
     */
    private static LruCache<String, Bitmap> mCache = null;

    private Map<Pair<String, Options>, SoftReference<Bitmap>> mCustomCache;

    /**
     * When false, put and get skip the memory tier and go straight to files; contains still checks
     * the file.
     */
    private boolean useCache = true;

    /**
     * Name of the subdirectory under the external cache that holds this instance's files.
     */
    private String mNamespace;

    /**
     * Reads the device memory class in megabytes to decide whether to keep bitmaps in memory and,
     * on first use, how large the shared LRU is.
     */
    public ImageManager(Context context, String namespace) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        if (LavaUtils.VERBOSE)
            Log.v(TAG, "memClass = " + memClass);
        mContext = context;
        // Devices with a memory class of 32 or less keep images on disk only.
        if (memClass <= 32) {
            useCache = false;
        }
        // Capacity is in bytes, one megabyte per 16 MB of memory class: memClass 64 gives 4 MB and
        // memClass 48 gives 3 MB. The if covers only this assignment, so the namespace set-up
        // below runs on every construction.
        if (mCache == null)
            mCache = new LruCache<String, Bitmap>((1024 * 1024) * (memClass / 16)) {

                // Weighs each entry by its pixel bytes: a 100x100 ARGB_8888 bitmap has 400 row
                // bytes times 100 rows, 40000 bytes.
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                };

                // Only logs; removed bitmaps are not recycled here.
                @Override
                protected void entryRemoved(boolean evicted, String url,
                        Bitmap oldValue, Bitmap newValue) {
                    if (LavaUtils.VERBOSE)
                        Log.v(TAG, "entryRemoved evicted = " + evicted + " url = " + url);
                };
            };
            mCustomCache = new HashMap<Pair<String, Options>, SoftReference<Bitmap>>();
            mNamespace = namespace;
            // Makes sure the namespace folder exists before any read or write.
            createNamespace();
    }

    /**
     * The explicit flag can only turn the memory tier off: on a memClass of 32 or less it is
     * forced false even when true is passed.
     */
    public ImageManager(Context context, String namespace, boolean useCache) {
        this(context, namespace);
        this.useCache = useCache;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        if (memClass <= 32)
            this.useCache = false;
    }

    public void setContext(Context context) {
        mContext = context;
    }
    /**
     * Turns each digest byte into two lowercase hex digits, high nibble first: byte 0xA3 becomes
     * "a3", so a 16-byte digest gives 32 characters.
     */
    private String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }
        return builder.toString();
    }

    /**
     * Creates only the last folder level with mkdir; failures are logged or printed, never thrown,
     * so later opens of files inside it fail instead.
     */
    private void createNamespace() {
        try {
            File f = new File(mContext.getExternalCacheDir(), mNamespace);
            if (!f.exists()) {
                boolean created = false;
                if (LavaUtils.VERBOSE)
                    Log.v(TAG, "dir " + mNamespace + " doesn't exist, creating");
                created = f.mkdir();
                if (!created && LavaUtils.VERBOSE)
                    Log.v(TAG, "can't create dir");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives a fixed file name from the URL via a name-based UUID (an MD5-based version 3 UUID),
     * so the same URL always maps to the same 36-character file name. value.getBytes() uses the
     * platform default charset.
     */
    public String getHash(String value) {
        String key = UUID.nameUUIDFromBytes(value.getBytes()).toString();
        key = key.replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_');
        return key;
    }

    /**
     * Returns null both when the file is missing and when BitmapFactory cannot decode its
     * contents.
     */
    private Bitmap lookupFile(String url) {
        String hashedUrl = getHash(url);
        FileInputStream fis = null;
        Bitmap tempBitmap = null;
        try {

            // attempt to get a stream from the file
            fis = new FileInputStream(new File(
                    new File(mContext.getExternalCacheDir(), mNamespace), hashedUrl));
            tempBitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            // nothing to do here, return null
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {

            }
        }
        return tempBitmap;
    }

    /**
     * Yields a path only for an entry contains() reports, else null; a URL found only in memory
     * still yields a file path that may not exist.
     */
    public String getAbsolutePath(String url) {
        String filenamePath = null;
        if (url != null && !url.isEmpty() && contains(url)) {
            String hashedUrl = getHash(url);
            filenamePath = mContext.getExternalCacheDir() + File.separator + mNamespace + File.separator + hashedUrl;
        }
        return filenamePath;
    }

    /**
     * Memory is checked only when the memory tier is on; otherwise presence means the hashed file
     * could be opened for reading.
     */
    public boolean contains(String url) {
        boolean contains = false;
        if (url != null && !url.isEmpty()) {
            if (useCache) {
                if (useCache && mCache.get(url) != null) {
                    if (LavaUtils.VERBOSE)
                        Log.v(TAG, "found image in cache for " + url);
                    return true;
                }
                else {
                    if (LavaUtils.VERBOSE)
                        Log.v(TAG, "didn't find the image in cache for " + url);
                }
            }
            // The file check opens and closes a stream rather than asking File.exists, so an
            // unreadable file counts as absent.
            String hashedUrl = getHash(url);
            FileInputStream fis = null;
            try {

                // attempt to get a stream from the file
                fis = new FileInputStream(new File(
                        new File(mContext.getExternalCacheDir(), mNamespace), hashedUrl));
                if (fis != null) {
                    contains = true;
                }
            } catch (FileNotFoundException e) {
                // nothing to do here, return false
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {

                }
            }

        }
        return contains;
    }

    /**
     * Fetches the bitmap, downsampled to fit within w * h pixels, using a
     * temporary file that is deleted afterwards.
     *
     * @param url
     *            of the image we want to download
     * @return bitmap on success or null
     * @throws IOException
     *             if the download fails
     */
    public Bitmap fetchImageCustom(String url, int w, int h) throws IOException {
        // Downloads the whole body to a temporary cache file, then decodes it with a sample size
        // chosen so the decoded pixel count does not exceed w*h. Returns null if the URL cannot be
        // encoded; HTTP and argument errors become IOException.
        if (LavaUtils.VERBOSE)
            Log.v(TAG, "Fetching image: " + url + " w = " + w + " h =" + h);
        HttpEntity entity = null;
        HttpResponse response = null;

        url = LavaUtils.urlEncode(url);
        if (url == null)
            return null;
        try {
            HttpGet get = new HttpGet(url);
            HttpConnectionParams.setConnectionTimeout(get.getParams(),
                    CONNECTION_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(get.getParams(),
                    SOCKET_TIMEOUT_MS);
            HttpClient client = new DefaultHttpClient();
            response = client.execute(get);
            entity = response.getEntity();
        } catch (ClientProtocolException e) {

            if (entity != null) {
                entity.consumeContent();
            }
            throw new IOException("Invalid client protocol.");
        } catch (IllegalStateException e) {
            if (entity != null) {
                entity.consumeContent();
            }

            throw new IOException("passed url is not valid.");
        } catch (IllegalArgumentException e) {
            if (entity != null) {
                entity.consumeContent();
            }

            throw new IOException(
                    "passed url contains weired characters");
        }
        // check for 200
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

            if (entity != null) {
                entity.consumeContent();
            }
            throw new IOException("Non OK response: "
                    + response.getStatusLine().getStatusCode());
        }

        Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false; // Disable Dithering mode
        // The first decodes read only the dimensions into outWidth and outHeight and allocate no
        // pixels.
        options.inJustDecodeBounds = true;

        BufferedInputStream bis = new BufferedInputStream(entity.getContent(),
                16 * 1024);
        // A random key under FAKE_DOMAIN gives the temporary file a unique hashed name in the same
        // namespace folder, so getAbsolutePath and clean work on it like any entry.
        String fakeurl = FAKE_DOMAIN + UUID.randomUUID().toString();
        try {
            writeFile(fakeurl, bis);
        } finally {
            bis.close();
        }
        // decode bounds only
        BitmapFactory.decodeFile(getAbsolutePath(fakeurl), options);

        options.inSampleSize = 1;
        // The factors of 4 cancel, so this compares pixel counts, re-reading bounds at each larger
        // sample size. Example: a 600x400 image with w=h=300 gives 240000 > 90000 at size 1, then
        // 300x200 = 60000 at size 2, which stops the loop.
        while (options.outWidth * options.outHeight * 4 > w * h * 4) {
            options.inSampleSize++;
            BitmapFactory.decodeFile(getAbsolutePath(fakeurl), options);
        }

        options.inJustDecodeBounds = false;

        // The full decode reuses the chosen inSampleSize; clean then removes the temporary file
        // whether or not decoding succeeded.
        Bitmap tempBitmap = BitmapFactory.decodeFile(getAbsolutePath(fakeurl), options);
        clean(fakeurl);
        if (entity != null) {
            if (LavaUtils.VERBOSE) Log.v(TAG, "consumeContent");
            entity.consumeContent();
        }

        return tempBitmap;
    }

    /**
     * Prefix for temporary keys; it is only hashed into a file name and never requested.
     */
    private static final String FAKE_DOMAIN = "http://www.images.example/";

    /**
     * Fetches the bitmap without storing it anywhere.
     *
     * @param url
     *            of the image we want to download
     * @return bitmap on success or null
     * @throws IOException
     *             if the download fails
     */
    public Bitmap fetchImage(String url) throws IOException {
        // Decodes straight from the response stream, keeping nothing in memory or on disk. Returns
        // null if the URL cannot be encoded or the body is not a decodable image.
        HttpEntity entity = null;
        HttpResponse response = null;
        url = LavaUtils.urlEncode(url);
        if (url == null)
            return null;

        try {
            HttpGet get = new HttpGet(url);
            HttpConnectionParams.setConnectionTimeout(get.getParams(),
                    CONNECTION_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(get.getParams(),
                    SOCKET_TIMEOUT_MS);
            HttpClient client = new DefaultHttpClient();
            response = client.execute(get);
        } catch (ClientProtocolException e) {

            if (LavaUtils.VERBOSE) Log.v(TAG, e.getMessage(), e);
            throw new IOException("Invalid client protocol.");
        } catch (IllegalStateException e) {
            throw new IOException("probably url is not valid");
        } catch (IllegalArgumentException e) {
            throw new IOException("passed url contains weired characters");
        }
        // check for 200
        entity = response.getEntity();
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            if (entity != null) {
                entity.consumeContent();
            }
            throw new IOException("Non OK response: "
                    + response.getStatusLine().getStatusCode());
        }
        BufferedInputStream bis = new BufferedInputStream(entity.getContent(),
                8192);

        Bitmap tempBitmap = BitmapFactory.decodeStream(bis);
        bis.close();

        return tempBitmap;
    }

    /**
     * Given a url, fetches and stores the contents in memory and file system.
     *
     * @param url
     *            the url to download . This also is the id for the image
     * @throws IOException
     *             if the image could not be fetched
     */
    public void putCustom(String url, int w, int h) throws IOException {
        // Does nothing for null or empty URLs, and nothing if the URL is already present, even
        // when w and h differ from the stored copy.
        if (url != null && !url.isEmpty()) {
            if (contains(url)) {
                return;
            }
            Bitmap tempBitmap = null;
            try {
                tempBitmap = fetchImageCustom(url, w, h);
            } catch (IOException e) {
                // Something broke while fetching the file.
                if (LavaUtils.VERBOSE) Log.v(TAG, "could not fetch file");
                // Rethrows wrapped so the caller sees the fetch failure as the cause.
                throw new IOException(e);
            }
            if (tempBitmap == null) {
                // Failed in retrieving bitmap
                if (LavaUtils.WARN) Log.w(TAG, "Retrieved bitmap is null.");
            } else {
                // The stored JPEG is the downsampled bitmap, so later get calls return the reduced
                // size.
                put(url, tempBitmap);
                // Without the memory tier the bitmap is only on disk after put, so its pixel
                // memory is released at once.
                if (!useCache) {
                    tempBitmap.recycle();
                }
            }
        }
    }

    /**
     * Adds the given bitmap to the memory cache and the file system.
     *
     * @param url
     *            the url for which this image exists a unique identifier
     * @param bitmap
     *            the actual bitmap to store into cache
     */
    @Override
    public void put(String url, Bitmap bitmap) {
        // Writes to memory only when the tier is on; the file write always runs, and its failure
        // is printed rather than thrown.
        if (url != null && !url.isEmpty() && bitmap != null) {
            // write to memory
            if (useCache) {
                synchronized (mCache) {
                    mCache.put(url, bitmap);
                }
            }
            // write file
            try {
                writeFile(url, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Will write a file to SD card. IMPORTANT. This method does not check the
     * incoming stream for error, so caution should be taken as an error may
     * cause the file to be only partially downloaded.
     */
    private void writeFile(String url, BufferedInputStream bis)
            throws IOException {
        // Copies the raw bytes as they arrive, without decoding, to the hashed file for url,
        // replacing any earlier file.
        if (bis == null) {
            if (LavaUtils.WARN) Log.w(TAG, "Can't write file. Bis is null");
            return;
        }
        createNamespace();
        String hashedUrl = getHash(url);
        BufferedOutputStream fos;
        try {
            fos = new BufferedOutputStream(new FileOutputStream(new File(
                    new File(mContext.getExternalCacheDir(), mNamespace), hashedUrl)));
        } catch (FileNotFoundException e) {
            if (LavaUtils.WARN)
                Log.w(TAG, "Error creating file.");
            throw new IOException("error creating file");
        }

        try {
            if (LavaUtils.VERBOSE)
                Log.v(TAG, "Writing file: " + hashedUrl);
            byte[] buffer = new byte[16 * 1024];
            int count = 0;
            while ((count = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            fos.close();
        } catch (IOException e) {
            if (LavaUtils.WARN)
                Log.w(TAG, "Could not write or close file");
            e.printStackTrace();
            // The partial file goes, so contains() does not report it.
            try {
                fos.close();
            } catch (IOException closing) {
            }
            // clean also drops any memory entry for this url.
            clean(url);
            throw new IOException("could not write or close file");
        }
    }

    /*
     * Compresses the bitmap as JPEG into the namespace directory of the
     * external cache.
     */
    private void writeFile(String url, Bitmap bitmap) throws IOException {
        // Re-encodes the bitmap as JPEG at quality 100, so transparency is lost and the file bytes
        // differ from the downloaded ones.
        if (bitmap == null) {
            if (LavaUtils.WARN)
                Log.w(TAG, "Can't write file. Bitmap is null.");
            return;
        }
        createNamespace();
        if (LavaUtils.VERBOSE)
            Log.v(TAG, "wrting bitmap for url " + url);
        String hashedUrl = getHash(url);
        if (LavaUtils.VERBOSE)
            Log.v(TAG, "hashedUrl = " + hashedUrl);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(new File(
                    new File(mContext.getExternalCacheDir(), mNamespace), hashedUrl));
        } catch (FileNotFoundException e) {
            if (LavaUtils.WARN)
                Log.w(TAG, "Error creating file.");
            throw new IOException("error creating file");
        }

        boolean res = false;
        try {
            if (LavaUtils.VERBOSE)
                Log.v(TAG, "Writing file: " + hashedUrl);
            res = bitmap.compress(CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            if (LavaUtils.WARN)
                Log.w(TAG, "Could not write or close file");
            throw new IOException("could not write or close file");
        }
        // compress returning false means the encoder wrote nothing usable; the stream is already
        // closed, and the failure becomes an IOException.
        if (!res) {
            if (LavaUtils.VERBOSE)
                Log.v(TAG, "could not write file to the stream");
            throw new IOException("could not write file");
        }
    }

    /**
     * Get an image from cache
     *
     * @param url
     *            Unique identifier for the image
     * @param cacheOnly
     *            look only in the memory cache
     * @return bitmap bitmap or null
     */
    public Bitmap get(String url, boolean cacheOnly) {
        // With cacheOnly the shared LRU is read even when this instance's memory tier is off, so
        // it can return entries put by other instances.
        Bitmap tempBitmap = null;
        if (url != null && !url.isEmpty()) {
            if (LavaUtils.VERBOSE)
                Log.v(TAG, "cacheOnly = " + cacheOnly);
            if (cacheOnly)
                tempBitmap = mCache.get(url);
            else
                tempBitmap = get(url);
        }
        return tempBitmap;
    }

    /**
     * Get an image from cache
     *
     * @param url
     *            Unique identifier for the image
     * @return bitmap bitmap or null
     */
    @Override
    public Bitmap get(String url) {
        // Memory hit returns at once; otherwise the file is decoded and, when the tier is on,
        // stored in memory so the next call avoids disk.
        Bitmap tempBitmap = null;
        if (url != null && !url.isEmpty()) {
            if (useCache)
                tempBitmap = mCache.get(url) ;
            if (tempBitmap != null) {
                return tempBitmap;
            } else {
                // attempt to fetch the image from file system
                tempBitmap = lookupFile(url);
                if (tempBitmap != null) {
                    // bitmap found to be not null, put it in memory
                    if (useCache) {
                        synchronized (mCache) {
                            mCache.put(url, tempBitmap);
                        }
                    }
                } else {
                    if (LavaUtils.VERBOSE)
                        Log.v(TAG, "Image is missing: " + url);
                }
            }
        }
        return tempBitmap;
    }

    /**
     * Counts every file in the namespace folder, temporary downloads included; 0 when the folder
     * is missing or unreadable.
     */
    public int numberOfEntries() {
        int num = 0;
        File file = new File(mContext.getExternalCacheDir(), mNamespace);
        if (file != null) {
            String[] files = file.list();
            if (files != null) {
                if (LavaUtils.VERBOSE)
                    Log.v(TAG, "number of entries: " + files.length);
                num = files.length;
            }
        }
        return num;
    }

    /**
     * Deletes every file in the namespace, then empties the whole shared LRU, which also drops
     * other instances' entries. Both steps are skipped when the folder cannot be listed.
     */
    public void clear() {
        if (LavaUtils.VERBOSE)
            Log.v(TAG, "clear all files");
        File file = new File(mContext.getExternalCacheDir(), mNamespace);
        if (file != null && file.list() != null) {
            String[] files = file.list();

            for (String fileName : files) {
                if (LavaUtils.VERBOSE)
                    Log.v(TAG, "deleting " + fileName);
                new File(new File(mContext.getExternalCacheDir(), mNamespace),
                        fileName).delete();
            }
            if (useCache) {
                synchronized (mCache) {
                    mCache.evictAll();
                }
            }
        }
    }

    /**
     * Removes the URL from memory and deletes its hashed file; a missing file or any exception is
     * only logged.
     */
    public void clean(String url) {
        if (LavaUtils.VERBOSE)
            Log.v(TAG, "trying to delete bitmap for url  " + url);

        try {
            synchronized (mCache) {
                mCache.remove(url);
            }
            File file = new File(new File(mContext.getExternalCacheDir(), mNamespace), getHash(url));
            file.delete();
        } catch (Exception e) {
            if (LavaUtils.VERBOSE)
                Log.v(TAG, "could't delete the file");
        }
    }

    /**
     * Empties only the shared memory tier; files stay and get() reloads them on demand.
     */
    public void cleanupCache() {
        synchronized (mCache) {
            mCache.evictAll();
        }
    }

    /**
     * Keeps files whose names match the hash of a URL in keepers and deletes all others in the
     * namespace; null or empty keeper entries are ignored. The memory tier is left as it is.
     */
    public void cleanup(HashSet<String> keepers) {
        if (LavaUtils.VERBOSE)
            Log.v(TAG, "cleanup files");
        File file = new File(mContext.getExternalCacheDir(), mNamespace);
        if (file != null && file.list() != null) {
            String[] files = file.list();

            HashSet<String> tempKeepers = new HashSet<String>();
            // Hashing the keeper URLs here lets them be compared directly with the stored file
            // names.
            for (String fileName : keepers) {
                if (fileName != null && !fileName.isEmpty()) {
                    fileName = getHash(fileName);
                    tempKeepers.add(fileName);
                }
            }
            for (String fileName : files) {
                if (!tempKeepers.contains(fileName)) {
                    if (LavaUtils.VERBOSE)
                        Log.v(TAG, "Deleting unused file: " + fileName);
                    try {
                        new File(new File(mContext.getExternalCacheDir(), mNamespace), fileName)
                                .delete();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
}
