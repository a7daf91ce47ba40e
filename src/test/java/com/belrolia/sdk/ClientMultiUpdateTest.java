/*
 * Checks the update flow of UnityUpdaterActivity against a local server that serves a temporary
 * folder. Each test builds a fresh activity, opens the update dialog and presses a button. It then
 * pumps the main looper, because results of the download reach the activity as posted callbacks.
 * The served apk is 150001 seeded random bytes, so its content and length can be compared exactly.
 */
package com.belrolia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belrolia.sdk.server.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** StartUpdate asks, downloads the new apk from the update server and asks to install it. */
@RunWith(RobolectricTestRunner.class)
public class ClientMultiUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    UnityUpdaterActivity activity;
    UpdateServer server;
    byte[] apk = new byte[150001];

    @Before
    public void setUp() throws Exception {
        new Random(16).nextBytes(apk);
        Files.write(folder.newFile("game-2.0.apk").toPath(), apk);
        server = new UpdateServer(folder.getRoot());
        activity = Robolectric.buildActivity(UnityUpdaterActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * The dialog only shows after the looper is idled, so the latest dialog is read afterwards.
     */
    AlertDialog startUpdate(float current, String apkName) {
        activity.StartUpdate("GameRoot", current, 1.0f, 2.0f, server.url(), apkName);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Polls for up to 250 rounds of 20 ms, about 5 s, pumping the looper each time; null means no
     * activity started, which the missing-apk test relies on, so that test waits the full 5 s.
     */
    Intent awaitInstaller() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
        }
        return null;
    }

    @Test
    public void updateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        startUpdate(1.5f, "game-2.0.apk").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = awaitInstaller();

        File saved = new File(activity.getFilesDir(), "game-2.0.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(saved.getPath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // Both the max and the final progress equal the file size, so progress is counted in
        // bytes.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(apk.length, progress.getMax());
        assertEquals(apk.length, progress.getProgress());
    }

    @Test
    public void onlyAnOptionalUpdateCanBePutOff() {
        startUpdate(1.5f, "game-2.0.apk").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GameRoot.onNotUpdate()", ShadowLog.getLogsForTag("Unity").get(0).msg);

        // A first value of 0.5 makes the update forced: the put-off button is hidden.
        AlertDialog forced = startUpdate(0.5f, "game-2.0.apk");
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("确定", forced.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aMissingApkStartsNoInstallerAndClosesTheProgress() throws Exception {
        // game-3.0.apk is not in the folder, so the download fails and the progress dialog must
        // end up closed.
        startUpdate(0.5f, "game-3.0.apk").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(awaitInstaller());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
