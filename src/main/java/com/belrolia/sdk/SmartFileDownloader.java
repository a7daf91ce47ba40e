/*
 * Downloads one URL into a file in a given directory by splitting it into byte ranges that are
 * fetched in parallel. The constructor sends a HEAD request to learn the length and throws if it
 * can't, so a built instance always has a positive size. download preallocates the file, then runs
 * one range request per part on a fixed pool. Each part writes at its own offset, and all parts
 * add their progress to one synchronized counter.
 */
package com.belrolia.sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 多线程下载：文件按线程数分段，每段用 HTTP Range 同时下载，保存为 URL 最后一段的文件名
 */
public class SmartFileDownloader {
	private static final int TIMEOUT = 10 * 1000;
	private final URL url;
	private final File saveFile;
	private final int threadNum;
	// 文件长度
	private int fileSize = 0;
	// 已下载长度
	private int downloadSize = 0;

	public SmartFileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) throws IOException {
		this.url = new URL(downloadUrl);
		this.threadNum = threadNum;
		String path = url.getPath();
		this.saveFile = new File(saveDir, path.substring(path.lastIndexOf('/') + 1));
		HttpURLConnection conn = open();
		conn.setRequestMethod("HEAD");
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("服务器响应 " + conn.getResponseCode() + ": " + downloadUrl);
			fileSize = conn.getContentLength();
		} finally {
			conn.disconnect();
		}
		if (fileSize <= 0)
			throw new IOException("无法获取文件长度: " + downloadUrl);
	}

	public int getFileSize() {
		return fileSize;
	}

	private HttpURLConnection open() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/**
	 * Called from pool threads; synchronized so concurrent parts add to the total without losing
	 * updates and the listener sees one rising total at a time.
	 */
	private synchronized void append(int size, SmartDownloadProgressListener listener) {
		downloadSize += size;
		listener.onDownloadSize(downloadSize, fileSize);
	}

	/**
	 * 下载文件，全部分段完成后回调 onDownloadFinish 并返回；任一分段失败时抛出异常
	 */
	public void download(final SmartDownloadProgressListener listener) throws Exception {
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		file.setLength(fileSize);
		file.close();
		// Ceiling division makes the parts cover the whole file: 100003 bytes over 3 threads gives
		// block 33335 and parts 0-33334, 33335-66669 and 66670-100002. threadNum must be at least
		// 1.
		int block = (fileSize + threadNum - 1) / threadNum;
		ExecutorService pool = Executors.newFixedThreadPool(threadNum);
		List<Future<Object>> parts = new ArrayList<Future<Object>>();
		for (int start = 0; start < fileSize; start += block) {
			final int from = start;
			final int to = Math.min(fileSize, start + block) - 1;
			parts.add(pool.submit(() -> {
				downloadPart(from, to, listener);
				return null;
			}));
		}
		// get waits on the parts in order and rethrows the first failure it meets as an
		// ExecutionException; shutdownNow then interrupts the rest, so onDownloadFinish is reached
		// only when every part succeeded.
		try {
			for (Future<Object> part : parts)
				part.get();
		} finally {
			pool.shutdownNow();
		}
		listener.onDownloadFinish();
	}

	// 下载 [from, to] 这一段
	private void downloadPart(int from, int to, SmartDownloadProgressListener listener) throws IOException {
		HttpURLConnection conn = open();
		conn.setRequestProperty("Range", "bytes=" + from + "-" + to);
		try (RandomAccessFile out = new RandomAccessFile(saveFile, "rw")) {
			// Only 206 is accepted: a 200 reply means the server ignored Range and would send the
			// whole file into this part's offset.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("服务器不支持分段下载: " + conn.getResponseCode());
			out.seek(from);
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int received = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				received += len;
				append(len, listener);
			}
			// read returning -1 alone doesn't tell a finished range from a cut one, so the byte
			// count is checked against the range length.
			if (received != to - from + 1)
				throw new IOException("分段不完整: " + from + "-" + to);
		} finally {
			conn.disconnect();
		}
	}
}
