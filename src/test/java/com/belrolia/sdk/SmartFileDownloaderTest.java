/*
 * Downloads a 100003-byte file in three parts from a local server, then checks the saved bytes,
 * the last progress total and that finish was called once.
 */
package com.belrolia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belrolia.sdk.server.UpdateServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class SmartFileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void partsAreFetchedAtOnceAndJoinedInPlace() throws Exception {
        byte[] data = new byte[100003];
        new Random(3).nextBytes(data);
        Files.write(folder.newFile("a.apk").toPath(), data);
        File saveDir = folder.newFolder("save");
        UpdateServer server = new UpdateServer(folder.getRoot());
        AtomicInteger last = new AtomicInteger();
        AtomicInteger finished = new AtomicInteger();
        try {
            // A null context is passed; the saved name a.apk comes from the URL path.
            SmartFileDownloader loader = new SmartFileDownloader(null, server.url() + "/a.apk", saveDir, 3);
            assertEquals(data.length, loader.getFileSize());
            loader.download(new SmartDownloadProgressListener() {
                public void onDownloadSize(int size, int total) {
                    last.set(size);
                    // This runs on a pool thread; a failed assert here surfaces through that
                    // part's future and makes download throw.
                    assertEquals(data.length, total);
                }
                public void onDownloadFinish() {
                    finished.incrementAndGet();
                }
            });
        } finally {
            server.stop();
        }
        assertArrayEquals(data, Files.readAllBytes(new File(saveDir, "a.apk").toPath()));
        // The last size equals the length only because all three parts add to one shared total.
        assertEquals(data.length, last.get());
        assertEquals(1, finished.get());
    }
}
