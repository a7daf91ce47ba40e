/*
 * Drives BoxContorl with built devices and events under Robolectric and checks what reaches the
 * game. setUp adds a gamepad with id 5 and a keyboard with id 7, then creates the box with a
 * recording Game. It waits for postInit before adding the link listener, and tearDown destroys the
 * box. Each test sends key or motion events or device broadcasts, then compares the Game's
 * recorded calls, whose strings encode the slot, the key index and the values.
 */
package com.syrevo.box.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belrolia.sdk.UnityUpdaterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** BoxContorl takes the devices, key and motion events and device changes. */
@RunWith(RobolectricTestRunner.class)
public class BoxContorlTest {
    static final int PAD = 5;

    /** Plays the game: records each call and handles key events when {@code handles} is set. */
    static class Game implements BoxPlayCommandInterface, BoxPlayHandleInterface, LinkChangeInteface {
        /**
         * Calls are kept as strings so one list comparison checks both their order and their
         * arguments.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Released by postInit; setUp waits on it for up to 5 s before using the box.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * What the key callbacks return, so a test can make the game leave keys unhandled.
         */
        boolean handles = true;
        JoystickBeans linked;

        public void postInit() { started.countDown(); }
        public void linkChange(int devId, JoystickBeans joystick) { calls.add("link " + devId); linked = joystick; }
        public boolean playJoystickGenericMotionEvent(int devSlot, MotionEvent event) { return false; }
        public boolean playJoystickGenericMotionEvent(int devSlot, int joyType, int x, int y, int lastX, int lastY) {
            calls.add("stick " + devSlot + " " + joyType + " " + x + "," + y + " from " + lastX + "," + lastY);
            return true;
        }
        public boolean playJoystickGenericMotionEventKey(int devSlot, int keyIdx, int axis, int value, int lastValue) {
            calls.add("axis " + devSlot + " " + keyIdx + " " + axis + " " + value + " from " + lastValue);
            return true;
        }
        public boolean PlayKeyDown(int devSlot, int keyIdx, KeyEvent event) { calls.add("down " + devSlot + " " + keyIdx); return handles; }
        public boolean PlayLongPressKeyDown(int devSlot, int keyIdx, int repeatCount, KeyEvent event) {
            calls.add("long " + devSlot + " " + keyIdx + " " + repeatCount);
            return handles;
        }
        public boolean PlayKeyUP(int devSlot, int keyIdx, KeyEvent event) { calls.add("up " + devSlot + " " + keyIdx); return handles; }
    }

    Activity activity;
    InputManager input;
    BoxContorl box;
    Game game = new Game();

    static InputDevice device(int id, int sources) {
        return InputDeviceBuilder.newBuilder().setId(id).setName("dev" + id).setDescriptor("dev" + id).setSources(sources).build();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityUpdaterActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // freshConfig runs before getInstance, so the box reads the config it prepares.
        KeyMappingListTest.freshConfig();
        input = activity.getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(device(PAD, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK));
        // The keyboard lets eachJoystickGetsASlotWithItsMapping show that a non-joystick gets no
        // slot.
        shadowOf(input).addInputDevice(device(7, InputDevice.SOURCE_KEYBOARD));
        box = BoxContorl.getInstance(activity, game);
        assertTrue(game.started.await(5, TimeUnit.SECONDS));
        box.addLinkChangesListener(game);
    }

    @After
    public void tearDown() {
        box.destroy(activity);
    }

    KeyEvent key(int action, int code) {
        long now = SystemClock.uptimeMillis();
        // Repeat count is always 0 here, and device id PAD ties the event to the pad.
        return fromPad(new KeyEvent(now, now, action, code, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /** An event that moves the given axes, as pairs of axis and value; the others rest at 0. */
    MotionEvent move(float... axesAndValues) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Axis ids arrive as floats and are cast back, e.g. move(AXIS_X, 0.5f) sets only X to 0.5.
        for (int i = 0; i < axesAndValues.length; i += 2) coords[0].setAxisValue((int) axesAndValues[i], axesAndValues[i + 1]);
        return fromPad(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1f, 1f, PAD, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
    }

    /** Robolectric's events find no device by their id: each is given the pad. */
    static <T extends InputEvent> T fromPad(T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(PAD));
        return event;
    }

    @Test
    public void eachJoystickGetsASlotWithItsMapping() {
        // The pad takes slot 0, and an empty slot is marked -1.
        assertEquals(PAD, box.deviceSlots[0]);
        assertEquals(-1, box.deviceSlots[1]);
        // Key index 9010 maps to element 10 of the default key list, i.e. 9000 plus the list
        // index.
        assertEquals(JoystickBeans.getdef().getSysAll()[10], box.getJoystick(0).getKeyCode(9010));
        assertFalse(box.getJoysByDevid().containsKey(7));
    }

    @Test
    public void mappedKeysReachTheGameWithTheirSlotIndex() {
        assertTrue(box.dispatchKeyEvent(activity, game, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        // The same down event again gives a long press with count 2; since key() sets repeat 0,
        // the box keeps that count itself.
        assertTrue(box.dispatchKeyEvent(activity, game, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(box.dispatchKeyEvent(activity, game, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        // Volume up has no mapping: the game is not called and the box returns false.
        assertFalse(box.dispatchKeyEvent(activity, game, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(List.of("down 0 9010", "long 0 9010 2", "up 0 9010"), game.calls);
    }

    @Test
    public void keysTheGameLeavesAreSentOnAsSystemKeys() {
        game.handles = false;
        box.setConvertSysKey(true);
        try {
            // The game refuses BUTTON_A, yet dispatch returns true, since the key is sent on as a
            // system key.
            assertTrue(box.dispatchKeyEvent(activity, game, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
            // BUTTON_X is its own system key: nothing to send on
            assertFalse(box.dispatchKeyEvent(activity, game, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X)));
        } finally {
            // Turned back off in finally so the setting is off again even when an assertion fails.
            box.setConvertSysKey(false);
        }
    }

    @Test
    public void changedSticksAndAxisKeysReachTheGame() {
        // An X of 0 matches the resting stick, so no call is made, yet the event still counts as
        // handled.
        assertTrue(box.dispatchGenericMotionEvent(activity, game, move(MotionEvent.AXIS_X, 0f)));
        assertTrue(box.dispatchGenericMotionEvent(activity, game, move(MotionEvent.AXIS_X, 0.5f)));
        // This event leaves X at 0, so besides the trigger the stick reports 0,0 from 50,0.
        assertTrue(box.dispatchGenericMotionEvent(activity, game, move(MotionEvent.AXIS_LTRIGGER, 1f)));
        assertTrue(box.dispatchGenericMotionEvent(activity, game, move(MotionEvent.AXIS_LTRIGGER, 1f, MotionEvent.AXIS_RTRIGGER, 0.75f)));
        // both triggers in one event: each reaches the game
        assertTrue(box.dispatchGenericMotionEvent(activity, game, move(MotionEvent.AXIS_LTRIGGER, 0.5f, MotionEvent.AXIS_RTRIGGER, 0.5f)));
        String lt = " " + MotionEvent.AXIS_LTRIGGER + " ", rt = " " + MotionEvent.AXIS_RTRIGGER + " ";
        // Values reach the game scaled by 100, e.g. 0.75 as 75, each with its previous value; 9015
        // and 9017 are the trigger key indexes.
        assertEquals(List.of("stick 0 1 50,0 from 0,0", "stick 0 1 0,0 from 50,0", "axis 0 9015" + lt + "100 from 0",
                "axis 0 9017" + rt + "75 from 0", "axis 0 9015" + lt + "50 from 100", "axis 0 9017" + rt + "50 from 75"), game.calls);
    }

    @Test
    public void deviceChangesReachTheGame() {
        // A recorded mapping is saved, then bound to the pad's name dev5 in GamePadDevSet, and the
        // config-change broadcast makes the box reload it.
        String key = KeyMappingListTest.recordMapping();
        KeyMappingList.getInstance().saveConfig();
        KeyMappingList.loadConfig().setData("GamePadDevSet", "dev" + PAD, key, true);
        SdkUtil.joystickConfigChange(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("link " + PAD), game.calls);
        // The bound mapping, not the default, now gives code 110 for index 9010.
        assertEquals(110, game.linked.getKeyCode(9010));
        assertEquals(1, box.getDevcount());

        // The device is removed before the detach broadcast, so the box finds it gone and frees
        // slot 0.
        shadowOf(input).removeInputDevice(PAD);
        activity.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, box.deviceSlots[0]);

        // Re-added with the joystick source alone, the pad still gets slot 0 back and triggers a
        // second linkChange.
        shadowOf(input).addInputDevice(device(PAD, InputDevice.SOURCE_JOYSTICK));
        activity.sendBroadcast(new Intent("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAD, box.deviceSlots[0]);
        assertEquals(List.of("link " + PAD, "link " + PAD), game.calls);
    }

    @Test
    public void mouseModeAnswersFalseOnStockAndroid() {
        // Mouse mode is tried with a recorded mapping bound to the pad, and every call answers
        // false.
        KeyMappingList.loadConfig().setData("GamePadDevSet", "dev" + PAD, KeyMappingListTest.recordMapping(), true);
        KeyMappingList.getInstance().saveConfig();
        assertFalse(UnitySdkUtil.wakeMouseJava(1, 10, 11));
        assertFalse(box.wakeMouse(activity, true, 1, 9010, 9011));
        assertFalse(box.closeMouse(activity));
        assertFalse(UnitySdkUtil.closeMouse());
    }
}
