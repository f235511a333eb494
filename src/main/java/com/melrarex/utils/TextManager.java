/*
 * Caches string values on disk, one file per key, inside a namespace folder under the app's
 * external cache directory. Each file is named by a name-based UUID of its key. The constructor
 * creates the folder once; put writes a file, get reads it back, contains checks that it exists,
 * numberOfEntries counts files and clear deletes them. Every public method first needs a context
 * and a non-empty namespace, and otherwise does nothing or returns false, zero or null.
 */
package com.melrarex.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.UUID;

public class TextManager implements TextCache {

	private final static String TAG = "TextManager";
	private Context mContext = null;
	private String mNamespace = null;

	/**
	 * Only the last folder level is created, and a failure is only logged; writeFile then skips
	 * writes because it checks that the folder exists.
	 */
	private void createNamespace() {
		try {
			final File dir = new File(mContext.getExternalCacheDir(),
					mNamespace);
			if (!dir.exists()) {
				if (LavaUtils.VERBOSE)
					Log.v(TAG, "dir " + mNamespace
							+ " doesn't exist, creating");
				final boolean created = dir.mkdir();
				if (!created) {
					if (LavaUtils.VERBOSE)
						Log.v(TAG, "can't create dir");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a null context or a null or empty namespace, the fields stay null and every public
	 * method returns its empty result.
	 */
	public TextManager(Context context, String namespace) {
		if (context != null && namespace != null && !namespace.isEmpty()) {
			mContext = context;
			mNamespace = namespace;
			if (LavaUtils.VERBOSE)
				Log.v(TAG, "TextManager constructor namespace " + namespace);
			// Establish directory for this namespace, if it doesn't already
			// exist
			createNamespace();
		}

	}

	public void finish() {
		if (mContext != null && mNamespace != null && !mNamespace.isEmpty()) {
			if (LavaUtils.VERBOSE)
				Log.v(TAG, "TextManager finish namespace " + mNamespace);
			// Leave persistent data
		}
	}

	/**
	 * Paths are rebuilt from the context on each call, so a new context changes which cache folder
	 * is read, but its namespace folder is not created here.
	 */
	public void setContext(Context context) {
		if (context != null) {
			mContext = context;
		}
	}

	/**
	 * Equal keys always give the same 36-character UUID string, so a second put on a key
	 * overwrites the first; key bytes use the platform default charset.
	 */
	private String getHash(String key) {

		final String fileName = UUID.nameUUIDFromBytes(key.getBytes())
				.toString().replace(File.separatorChar, '_')
				.replace(File.pathSeparatorChar, '_');
		return fileName;

	}

	private boolean lookupFile(String key) {

		if (LavaUtils.VERBOSE)
			Log.v(TAG, "lookupFile " + key);

		final String hashedFile = getHash(key);

		File f = null;

		f = new File(new File(mContext.getExternalCacheDir(), mNamespace),
				hashedFile);
		return f.exists();
	}

	/**
	 * A null or empty url returns false without touching the disk.
	 */
	public boolean contains(String url) {
		if (mContext == null || mNamespace == null || mNamespace.isEmpty()
				|| url == null || url.isEmpty()) {
			return false;
		}

		return lookupFile(url);
	}

	/**
	 * An empty value is not stored, so get keeps returning the earlier value, or null if there was
	 * none.
	 */
	@Override
	public void put(String key, String value) {
		if (mContext != null && mNamespace != null && !mNamespace.isEmpty()
				&& key != null && !key.isEmpty() && value != null
				&& !value.isEmpty()) {
			writeFile(key, value);
		}
	}

	private void writeFile(String key, String value) {
		if (LavaUtils.VERBOSE)
			Log.v(TAG, "writing key: " + key + " value: " + value);

		final String hashedFile = getHash(key);
		try {
			final File dir = new File(mContext.getExternalCacheDir(),
					mNamespace);
			if (dir.exists()) {
				final File f = new File(dir, hashedFile);
				// FileWriter truncates an existing file, so the new value fully replaces the old
				// one.
				final FileWriter fstream = new FileWriter(f);
				final BufferedWriter out = new BufferedWriter(fstream);
				try {
					out.write(value);
				} finally {
					out.close();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String get(final String key) {
		if (mContext != null && mNamespace != null && !mNamespace.isEmpty()
				&& key != null && !key.isEmpty()) {
			if (LavaUtils.VERBOSE) {
				Log.v(TAG, "getting key: " + key);
			}

			final String hashedFile = getHash(key);
			final StringBuffer fileData = new StringBuffer(1024);
			try {
				final File dir = new File(mContext.getExternalCacheDir(),
						mNamespace);
				if (dir.exists()) {
					final File f = new File(dir, hashedFile);
					if (f.exists()) {
						final BufferedReader reader = new BufferedReader(
								new FileReader(f));
						char[] buf = new char[1024];
						int numRead = 0;
						try {
							// Reads in 1024-character chunks until read returns -1; a
							// 2500-character file takes three reads of 1024, 1024 and 452.
							while ((numRead = reader.read(buf)) != -1) {
								String readData = String.valueOf(buf, 0, numRead);
								fileData.append(readData);
								buf = new char[1024];
							}
						} finally {
							reader.close();
						}
						// An existing empty file yields an empty string, while a missing file or
						// folder falls through to null.
						return fileData.toString();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	public int numberOfEntries() {
		if (mContext != null && mNamespace != null && !mNamespace.isEmpty()) {
			int fileCount = 0;
			// Counts every entry in the folder, including any that put did not write.
			final File f = new File(mContext.getExternalCacheDir(), mNamespace);
			if (f.exists()) {
				final String[] files = f.list();
				if (files != null) {
					fileCount = files.length;
				}
			}
			return fileCount;
		} else {
			return 0;
		}
	}

	public void clear() {
		if (mContext != null && mNamespace != null && !mNamespace.isEmpty()) {
			if (LavaUtils.VERBOSE)
				Log.v(TAG, "clear " + mNamespace);

			File f = new File(mContext.getExternalCacheDir(), mNamespace);
			if (f.exists()) {
				final String[] children = f.list();
				if (children != null && children.length != 0) {
					// Deletes only the folder's direct children and leaves the folder in place, so
					// later puts still succeed.
					for (int i = 0; i < children.length; i++) {
						new File(f, children[i]).delete();
					}
				}
			}
		}
	}

	public void cleanup(HashSet<String> keepers) {
		if (mContext != null && mNamespace != null && !mNamespace.isEmpty()) {

		}
	}
}
