/*
 * Runs one game session end to end under Robolectric and prints what happens instead of asserting
 * it. It starts the updater activity, installs the box's apps, sends the game's JSON messages and
 * feeds one gamepad key through BoxContorl. It then runs an update from a local server through the
 * dialog, the download and the install request. Background work posts its results to the main
 * looper, so each step is followed by a timed pump of that looper before the next one reads any
 * state.
 */
package com.syrevo.box.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belrolia.sdk.UnityUpdaterActivity;
import com.belrolia.sdk.server.UpdateServer;
import com.syrevo.box.sdk.server.BoxApps;
import com.syrevo.box.tools.BoxContorl;
import com.syrevo.box.tools.BoxPlayCommandInterface;
import com.syrevo.box.tools.UnitySdkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * Plays Unity's part on a box under Robolectric, with the box's apps and the update server
 * stand-ins: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /** The game's side of the gamepad layer: it prints each key it is handed. */
    static class Game implements BoxPlayCommandInterface {
        public boolean playJoystickGenericMotionEvent(int devSlot, MotionEvent event) { return false; }
        public boolean playJoystickGenericMotionEvent(int devSlot, int joyType, int x, int y, int lastX, int lastY) { return false; }
        public boolean playJoystickGenericMotionEventKey(int devSlot, int keyIdx, int axis, int value, int lastValue) { return false; }
        /**
         * Only key-down is handled; returning true tells the box the key was consumed, while every
         * other callback returns false so those events count as unhandled.
         */
        public boolean PlayKeyDown(int devSlot, int keyIdx, KeyEvent event) {
            System.out.println("game: key down on pad " + devSlot + ", key " + keyIdx);
            return true;
        }
        public boolean PlayLongPressKeyDown(int devSlot, int keyIdx, int repeatCount, KeyEvent event) { return false; }
        public boolean PlayKeyUP(int devSlot, int keyIdx, KeyEvent event) { return false; }
    }

    /**
     * Pumps the main looper every 20 ms for about the given time so callbacks posted by background
     * threads can run; 500 gives 25 rounds, and anything under 20 gives none.
     */
    static void runMainLooper(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        UnityUpdaterActivity activity = Robolectric.buildActivity(UnityUpdaterActivity.class).setup().get();
        BoxApps.install(activity.getApplication());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);

        // Each message below is a JSON object whose body is itself a JSON string, hence the double
        // escaping.
        UnitySdkUtil.regUnityMsgHD("GameRoot");
        UnitySdkUtil.unityMsg("{\"type\":6}");
        UnitySdkUtil.unityMsg("{\"type\":1,\"body\":\"{\\\"time\\\":1700000000,\\\"checkkey\\\":\\\"key-1\\\"}\"}");
        runMainLooper(500);
        UnitySdkUtil.unityMsg("{\"type\":2,\"body\":\"{\\\"billno\\\":\\\"bill-1\\\",\\\"payamt\\\":6.0,\\\"prcname\\\":\\\"gems\\\"}\"}");
        runMainLooper(500);

        InputDevice pad = InputDeviceBuilder.newBuilder().setId(3).setName("pad").setDescriptor("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);
        // No BoxPlayHandleInterface is passed, so nothing signals the end of setup; the looper is
        // pumped for half a second instead, where BoxContorlTest waits on postInit.
        BoxContorl box = BoxContorl.getInstance(activity, null);
        runMainLooper(500);
        // Device id 3 ties the key to the pad added above.
        KeyEvent key = new KeyEvent(0, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 3, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        ((ShadowInputEvent) Shadow.extract(key)).setDevice(pad); // Robolectric finds no device by its id
        // The game is handed the pad's slot index, not its device id 3.
        box.dispatchKeyEvent(activity, new Game(), key);

        File site = Files.createTempDirectory("update").toFile();
        Files.write(new File(site, "game-2.0.apk").toPath(), "a new game".getBytes());
        UpdateServer server = new UpdateServer(site);
        // As ClientMultiUpdateTest shows, a first value of 1.5 gives an update that can be put
        // off, and the positive button below starts the download.
        activity.StartUpdate("GameRoot", 1.5f, 1.0f, 2.0f, server.url(), "game-2.0.apk");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runMainLooper(1000);
        server.stop();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Unity") || item.tag.equals("BoxApps")) System.out.println(item.tag + ": " + item.msg);
        }
        // The install request is the next activity started after the download; its data points at
        // the saved apk, whose length is printed.
        Intent install = shadowOf(activity).getNextStartedActivity();
        System.out.println("install: " + install.getAction() + " " + install.getData() + " " + install.getType()
                + " (" + new File(install.getData().getPath()).length() + " bytes)");
    }
}
