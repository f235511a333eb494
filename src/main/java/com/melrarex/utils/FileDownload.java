/*
 * Downloads a list of URLs to matching file paths, one after another, on a separate worker thread
 * and reports each stage to a registered FileDownloadCallbacks. Every callback is posted through a
 * Handler made in the constructor, so callbacks run on the constructing thread, not the worker.
 * The worker and the caller share the callbacks reference and a volatile status, and cancel()
 * stops the worker by interrupting it.
 */
package com.melrarex.utils;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileDownload {
	
	public static enum STATUS {RUNNING, STARTED, FINISHED, INTERRUPTED};
	
	private Thread backgroundThread			= null;
	/**
	 * Volatile so that status() on another thread sees the worker's latest write: STARTED on
	 * construction, RUNNING when the worker begins, and FINISHED when it stops for any reason,
	 * including cancellation.
	 */
	private volatile STATUS status			= null;
	private Handler mHandler 				= null;
	private FileDownloadCallbacks callbacks = null;
	private Context mContext				= null;
	
	public FileDownload(Context context) {
		if(context == null)
			throw new IllegalArgumentException("context is null");
		
		mContext 	= context;
		// The no-argument Handler binds to the constructing thread's Looper, so construction must
		// happen on a thread that has one.
		mHandler 	= new Handler();
		status		= STATUS.STARTED;
	}
	
	/**
	 * Each call starts a new worker and overwrites backgroundThread, so cancel() only reaches the
	 * latest worker.
	 */
	private void downloadInBackground(final ArrayList<String> urls, final ArrayList<String> filePaths) {
		backgroundThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				status = STATUS.RUNNING;
				
				// The two iterators advance together; download() checks that the lists are the
				// same size, so fileIt runs out when it does.
				Iterator<String> it 	= urls.iterator();
				Iterator<String> fileIt = filePaths.iterator();
				
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if(callbacks != null) callbacks.downloadStarted();
					}
				});
				
				
				while(it.hasNext()) {
					
					final String link 		= it.next();
					final String filePath 	= fileIt.next();
					
					// Thread.interrupted() clears the flag as it reads it; a cancel seen here
					// reports an error and then fileDownloaded for the current file, and returns
					// without downloadFinish.
					if(Thread.interrupted()) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(callbacks != null) {
									callbacks.fileDownloadError(link, filePath, "download cancelled");
									callbacks.fileDownloaded(link, filePath);
								}
							}
						});
						status = STATUS.FINISHED;
						return;
					}
					
					InputStream input 		= null;
					FileOutputStream output = null;


					try {

						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(callbacks != null) callbacks.fileDownloadStarted(link, filePath);
							}
						});

						URL url 			= new URL(link);
						File fileToWrite 	= new File(filePath);

						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod("GET");


						connection.connect();

						// The total is the first Content-Length value; when that header is missing
						// it stays 0, so the first progress post is (0, 0).
						List<String> content_length_holder = connection.getHeaderFields() != null ?
								connection.getHeaderFields().get("content-Length") : null;
						int total_size = 0;
						if(content_length_holder != null && !content_length_holder.isEmpty()) {
							String fileLength = content_length_holder.get(0);
							if(fileLength != null)
								total_size = new Integer(fileLength);
						}
						final int ts = total_size;

						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(callbacks != null) callbacks.fileDownloadProgress(link, filePath, ts, 0);
							}
						});
						
						output = new FileOutputStream(fileToWrite);
						
						input = connection.getInputStream();
						
						// Progress is posted after every chunk; for a 40000-byte body read in full
						// 16384-byte chunks, completed goes 16384, 32768, 40000.
						byte data[] 			= new byte[16384];
						long bytes_downloaded 	= 0;
						int bytesRead 			= 0;
						while((bytesRead = input.read(data)) != -1 ) {
							if(Thread.interrupted()) {
							
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										if(callbacks != null) {
											callbacks.fileDownloadError(link, filePath, "download cancelled");
											callbacks.fileDownloaded(link, filePath);
										}
									}
								});
								output.close();
								input.close();
								status = STATUS.FINISHED;
								return;
							}
							output.write(data, 0, bytesRead);
							bytes_downloaded += bytesRead;
							
							final int td = ts;
							final int bt = (int)bytes_downloaded;
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									if(callbacks != null) callbacks.fileDownloadProgress(link, filePath, td, bt);
								}
							});
						}
						output.close();
						input.close();
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(callbacks != null) {
									callbacks.fileDownloaded(link, filePath);
								}
							}
						});


					} catch (final MalformedURLException e) {
						// A failed file only reports an error; the loop goes on to the next URL,
						// and downloadFinish is still posted at the end.
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(callbacks != null) {
									callbacks.fileDownloadError(link, filePath, "url was incorrect");
								}
							}
						});

						e.printStackTrace();
					}catch (final IOException ie) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(callbacks != null) {
									callbacks.fileDownloadError(link, filePath, "internet not connectd");
								}
							}
						});

						ie.printStackTrace();
					}finally {
						// Closes the streams on the exception paths that skip the explicit closes;
						// close errors are ignored here.
						try {
							if(output != null) {
								output.close();
							}
							if(input != null) {
								input.close();
							}
						}catch(IOException ie) {

						}
					}
				}
				
				// Reached only when every file was tried without a cancel.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(callbacks != null)callbacks.downloadFinish();
					}
				});
				
				status = STATUS.FINISHED;
			}
		});
		backgroundThread.setDaemon(false);
		backgroundThread.start();
	}
	
	public void download(ArrayList<String> urls, ArrayList<String> filePaths) {
		if(urls == null  || urls.size() == 0) throw new IllegalArgumentException("illegal arguments");
		if(filePaths == null || filePaths.size() == 0) throw new IllegalArgumentException("illegal arguments");
		
		if(urls.size() != filePaths.size()) throw new IllegalArgumentException("illegal arguments");
		
		downloadInBackground(urls, filePaths);
	}
	
	/**
	 * Each posted Runnable reads callbacks when it runs, so swapping or clearing callbacks also
	 * affects messages already queued.
	 */
	public void registerCallbacks(FileDownloadCallbacks callbacks) {
		this.callbacks = callbacks;
	}
	
	/**
	 * The worker only sees the interrupt at its next check, before a file or after a read returns.
	 */
	public void cancel() {
		if(backgroundThread != null)
			backgroundThread.interrupt();
	}
	
	public void unregisterCallback() {
		callbacks = null;
	}
	
	public STATUS status() {
		return status;
	}

}
