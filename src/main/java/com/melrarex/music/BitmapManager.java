/*
 * Loads album art, artist pictures and online images for ImageViews on a two-thread pool and sets
 * each one on its view once loaded. Each load method records the id or URL it wants for the view
 * in a weak map, then queues a job whose result comes back through a Handler made on the calling
 * thread. The handler sets the bitmap only if the view still wants that id or URL, and a null
 * bitmap shows the placeholder. finish stops the pool.
 */
package com.melrarex.music;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.melrarex.utils.ImageManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapManager {

	private static final String TAG = "BitmapManager";
	/**
	 * Weak keys let a discarded ImageView drop out of the map; each value is the latest request
	 * for that view, which the handlers compare against.
	 */
	private final Map<ImageView, Long> albumImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Long>());
	private final Map<ImageView, Long> artistImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Long>());
	private final Map<ImageView, String> onlineImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService pool = Executors.newFixedThreadPool(2);
	private Bitmap placeholder;

	BitmapManager() {}

	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}

	public void queueOnlineJob(final String url, final ImageView imageView) {
		// new Handler() binds to the calling thread's Looper, so the load methods must be called
		// from a thread that has one, normally the UI thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String tag = onlineImageViews.get(imageView);
				// Example: a recycled list row asks for URL A, then B; when A's job finishes the
				// stored tag is B, so A's bitmap is dropped.
				if (tag != null && tag.equals(url)) {
					if (msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
					} else {
						imageView.setImageBitmap(placeholder);
					}
				}
			}
		};
		pool.submit(new Runnable() {
			@Override
			public void run() {
				// The two interrupt checks let finish's shutdownNow stop a job before the fetch
				// and again before delivery.
				if (!Thread.interrupted()){
					final ImageManager imgr = MusicUtils.getImageManager(MusicUtils.getApplicationContext(), "OnlineArtistsAlbums");
					Bitmap bmp = imgr.get(url);
					Message message = Message.obtain();
					message.obj = bmp;
					if (!Thread.interrupted()){
						handler.sendMessage(message);
					}
				}
			}
		});
	}

	public void queueArtistJob(final long aid, final ImageView imageView) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Long id = artistImageViews.get(imageView);
				if (id != null && id.longValue() == aid) {
					if (msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
					} else {
						imageView.setImageBitmap(placeholder);
					}
				}
			}
		};
		pool.submit(new Runnable() {
			@Override
			public void run() {
				// This job checks for interruption only before the fetch, so a bitmap fetched
				// during shutdown is still sent.
				if (!Thread.interrupted()){
					Bitmap bmp = MusicUtils.getArtistPicture(
							MusicUtils.getApplicationContext(), aid, false,
							false);

					// Post message
					Message message = Message.obtain();
					message.obj = bmp;
					handler.sendMessage(message);
				}
			}
		});
	}

	public void queueAlbumJob(final long aid, final ImageView imageView) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Long id = albumImageViews.get(imageView);
				if (id != null && id.longValue() == aid) {
					if (msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
					} else {
						imageView.setImageBitmap(placeholder);
					}
				}
			}
		};
		pool.submit(new Runnable() {
			@Override
			public void run() {
				if (!Thread.interrupted()){
					Bitmap bmp = MusicUtils.getArtworkFromExtrasCache(
							MusicUtils.getApplicationContext(), aid, false,
							false);

					// Post message
					Message message = Message.obtain();
					message.obj = bmp;
					handler.sendMessage(message);
				}
			}
		});
	}

	public void loadAlbumArt(long aid, ImageView imageView) {
		// The id is stored before queuing so the handler compares against this request, not an
		// earlier one for the same view.
		albumImageViews.put(imageView, aid);
		queueAlbumJob(aid, imageView);
	}

	public void loadArtistPicture(long aid, ImageView imageView) {
		artistImageViews.put(imageView, aid);
		queueArtistJob(aid, imageView);
	}

	public void loadOnlinePictures(String url, ImageView imageView) {
		// A null or empty URL shows the placeholder at once, with no background job, and drops the
		// view's earlier URL so that job cannot replace the placeholder.
		if (url != null && ! url.isEmpty()){
			onlineImageViews.put(imageView, url);
			queueOnlineJob(url, imageView);
		}else{
			onlineImageViews.remove(imageView);
			imageView.setImageBitmap(placeholder);
		}
	}

	/**
	 * shutdownNow interrupts running jobs and drops queued ones; the stopped pool rejects any
	 * later submit from the load methods.
	 */
	public void finish() {
		if (pool != null) {
			pool.shutdownNow();
		}
	}

}
