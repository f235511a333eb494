/*
 * Receives the stages of a FileDownload run, each delivered on the thread that owns the
 * downloader's Handler.
 */
package com.melrarex.utils;

public interface FileDownloadCallbacks {
	void downloadStarted();
	void fileDownloadStarted(String url, String filePath);
	void fileDownloadProgress(String url, String filePath, int total, int completed);
	void fileDownloaded(String url, String filePath);
	void fileDownloadError(String url, String filePath, String error);
	void downloadFinish();
}
