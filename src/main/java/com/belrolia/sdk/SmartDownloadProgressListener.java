/*
 * Callbacks the downloader uses to report progress and completion.
 */
package com.belrolia.sdk;

public interface SmartDownloadProgressListener {
	public void onDownloadSize(int size,int total);
	public void onDownloadFinish();
}
