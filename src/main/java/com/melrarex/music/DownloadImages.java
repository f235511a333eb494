/*
 * Downloads a list of image URLs into the cache returned by MusicUtils.getImageManager for a
 * namespace, at a set width and height, on one daemon thread. It reports each new download, a
 * cancellation and the end of the run through DownloadImagesCallbacks, posted to the thread that
 * created it. Set the namespace, size, force flag and callbacks before start(), because the worker
 * reads them while it runs.
 */
package com.melrarex.music;

import android.content.Context;
import android.os.Handler;

import com.melrarex.utils.ImageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadImages {
	private static final String TAG = "DownloadImages";
    private Context mContext = null;
	private DownloadImagesCallbacks mCallbacks = null;
	private Thread mDownloadThread = null;
	private ArrayList<String> mUrls = null;
	private boolean mForceDownloadImages = false;
	private String mNamespace = "OnlineArtistsAlbums";
	private int mWidth = 0;
	private int mHeight = 0;
	private Handler mHandler = null;

	/**
	 * A worker thread is only created when the context is non-null and the list has entries. With
	 * a null context or an empty list, start() does nothing.
	 */
	public DownloadImages(Context context, ArrayList<String> urls) {
		this.mWidth = MusicUtils.DEFAULT_SMALL_IMAGE_WIDTH;
		this.mHeight = MusicUtils.DEFAULT_SMALL_IMAGE_HEIGHT;
		if(context != null) {
			this.mContext = context.getApplicationContext();
			// The Handler binds to the constructing thread's looper, so every callback runs on
			// that thread.
			this.mHandler = new Handler();
			this.mUrls = urls;
			if(this.mUrls != null && this.mUrls.size() > 0) {
				this.mDownloadThread = new Thread(new Runnable() {
						public void run() {
							downloadImages();
						}
					});
				this.mDownloadThread.setDaemon(true);
			}
		}
	}

	public void setNamespace(String namespace) {
		this.mNamespace = namespace;
	}

	public void setWidthHeight(int width, int height) {
		this.mWidth = width;
		this.mHeight = height;
	}

	/**
	 * Thread.start throws IllegalThreadStateException on a second call.
	 */
	public void start() {
		if(this.mDownloadThread != null) {
			this.mDownloadThread.start();
		}
	}

	public void forceImageDownload(boolean force) {
		this.mForceDownloadImages = force;
	}
	
	private void downloadImages() {
		if(this.mContext != null && this.mUrls != null && this.mUrls.size() > 0) {
			Iterator<String> it = this.mUrls.iterator();
			ImageManager mgr = MusicUtils.getImageManager(this.mContext, this.mNamespace);
			while(it.hasNext()) {
				// Checked before each URL. Unless the download is forced, turning online services
				// off ends the run at once, and downloadFinished is not posted.
				if(!this.mForceDownloadImages && !MusicUtils.shouldUseOnlineServices(this.mContext)) {
					return;
				}

				// Thread.interrupted also clears the flag. After the break, the code below still
				// posts downloadFinished, so a cancel delivers downloadCancelled and then
				// downloadFinished.
				if(Thread.interrupted()) {
					if(this.mCallbacks != null) {
						this.mHandler.post(new Runnable() {
								public void run() {
									mCallbacks.downloadCancelled();
								}
							});								
					}

					this.mDownloadThread = null;
					break;
				}

				final String url = it.next();
				// Null, empty and already-cached URLs are skipped without a callback.
				if(url != null && !url.isEmpty() && !mgr.contains(url)) {
					try {
						mgr.putCustom(url, this.mWidth, this.mHeight);
					} catch (IOException e) {
						e.printStackTrace();
						// A failed download is logged and skipped, so it gets no fileDownloaded
						// callback.
						continue;
					}

					if(this.mCallbacks != null) {
						this.mHandler.post(new Runnable() {
								public void run() {
									mCallbacks.fileDownloaded(url);
								}
							});
					}
				}
			}

			this.mUrls = null;
			this.mDownloadThread = null;
		}

		if(this.mCallbacks != null) {
			this.mHandler.post(new Runnable() {
					public void run() {
						mCallbacks.downloadFinished();
					}
				});
		}
	}

	public void registerCallbacks(DownloadImagesCallbacks callbacks) {
		this.mCallbacks = callbacks;
	}
	
	/**
	 * Interrupts a worker that has not terminated. The loop notices this at its next URL, not in
	 * the middle of a download.
	 */
	public void cancel()
	{
		if(this.mDownloadThread != null && this.mDownloadThread.getState() != null &&
		   !this.mDownloadThread.getState().equals(Thread.State.TERMINATED))
		{
			this.mDownloadThread.interrupt();
		}
	}
}
