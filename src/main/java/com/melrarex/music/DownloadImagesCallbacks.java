package com.melrarex.music;

/**
 * Receives per-file, cancellation and completion notices from DownloadImages.
 */
public interface DownloadImagesCallbacks
{
	void fileDownloaded(String filePath);
	void downloadCancelled();
	void downloadFinished();
}
