/*
 * Tests that KeyMappingList records a mapping between beginMapping and endMapping, saves it and
 * reloads it. It also checks that JoystickBeans built from that mapping, and the default layout,
 * answer as expected, and that GamepadDefinition and UnitySdkUtil give a device its bound mapping.
 * The key returned by endMapping names the mapping in later calls. freshConfig removes the saved
 * file first, so the file's contents start from nothing.
 */
package com.syrevo.box.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

/** Mappings recorded, saved, read back and given to a device. */
@RunWith(RobolectricTestRunner.class)
public class KeyMappingListTest {

    /** Starts from no mapping file, as on a new box; the file's place is fixed when the class loads. */
    static void freshConfig() throws Exception {
        // configPath is private and static, so reflection reads it, with null as the instance.
        Field path = KeyMappingList.class.getDeclaredField("configPath");
        path.setAccessible(true);
        // delete() returns false when no file exists, and that result is ignored.
        new File((String) path.get(null)).delete();
        KeyMappingList.initInstance();
    }

    /** Records a mapping of 25 keys in which slot 5 has an axis too and slot 24 nothing. */
    static String recordMapping() {
        KeyMappingList list = KeyMappingList.getInstance();
        list.beginMapping();
        for (int i = 0; i < 25; i++) {
            // Slot 9000+i gets key 100+i: i=5 gives (9005, 105, AXIS_BRAKE), i=24 gives (9024, -1,
            // -1) and i=10 gives (9010, 110, -1).
            list.setMappingKey(9000 + i, i == 24 ? -1 : 100 + i, i == 5 ? MotionEvent.AXIS_BRAKE : -1);
        }
        return list.endMapping();
    }

    @Test
    public void aRecordedMappingIsSavedAndReadBackAfterARestart() throws Exception {
        freshConfig();
        String key = recordMapping();
        assertNotNull(key);
        // the next mapping starts: the one just recorded keeps its keys
        KeyMappingList.getInstance().beginMapping();
        // If this change to the open mapping reached the recorded one, slot 9005 would read back
        // as 1 instead of 105.
        KeyMappingList.getInstance().setMappingKey(9005, 1, -1);
        KeyMappingList.getInstance().saveConfig();

        KeyMappingList.initInstance();
        JoystickBeans joys = KeyMappingList.getInstance().buildJoystickBeans(key);
        assertEquals(105, joys.getKeyCode(9005));
        // Slot 24 was recorded with -1 but is expected back as -2.
        assertEquals(-2, joys.getKeyCode(9024));
        assertEquals(MotionEvent.AXIS_BRAKE, joys.getInxJoysticks(9005));
        assertEquals(3, joys.checkState(9005));
        assertEquals(1, joys.checkState(9000));
        assertEquals(-2, joys.checkState(9024));
        // the default layout was written beside it on the first save
        assertEquals(2, KeyMappingList.loadConfig().get("GamePadkeySet").size());
    }

    @Test
    public void anUnfinishedMappingGivesNoKey() {
        KeyMappingList list = KeyMappingList.getInstance();
        // endMapping gives null before any beginMapping, and below after only one of the 25 slots
        // was set.
        assertNull(list.endMapping());
        list.beginMapping();
        list.setMappingKey(9000, KeyEvent.KEYCODE_BUTTON_A, -1);
        assertNull(list.endMapping());
    }

    @Test
    public void aDeviceGetsTheMappingBoundToItsInputType() throws Exception {
        freshConfig();
        String key = recordMapping();
        KeyMappingList.getInstance().saveConfig();
        KeyMappingList.loadConfig().setData("GamePadDevSet", "pad-1", key, true);

        assertEquals(110, GamepadDefinition.getInstance().getDevKey("pad-1").getKeyCode(9010));
        // Index 10 gives 110, the key recorded for slot 9010 (100 + 10).
        assertEquals(110, UnitySdkUtil.getUnityKey("pad-1")[10]);
        assertNull(GamepadDefinition.getInstance().getDevKey("pad-2"));
        // With no mapping bound, GamepadDefinition gives null while UnitySdkUtil falls back to the
        // default layout's full array.
        assertArrayEquals(JoystickBeans.getdef().getSysAll(), UnitySdkUtil.getUnityKey("pad-2"));
        assertEquals(75, UnitySdkUtil.getUnityKey("pad-2").length);
    }

    @Test
    public void theDefaultLayoutFindsKeysAndStickAxes() {
        JoystickBeans def = JoystickBeans.getdef();
        assertEquals(Integer.valueOf(9006), def.getKeyIdx(KeyEvent.KEYCODE_DPAD_UP));
        assertNull(def.getKeyIdx(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(Integer.valueOf(9001), def.getJoy_area_x());
        assertEquals(9015, def.getJoy_area_lt());
        assertArrayEquals(new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y}, def.getJoyAreaAXIS(9001));
        assertArrayEquals(new int[] {MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y}, def.getJoyAreaAXIS(9006));
        assertArrayEquals(new int[] {MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ}, def.getJoyAreaAXIS(9018));
        // Slot 9015 has no axis pair, so both entries are -1.
        assertArrayEquals(new int[] {-1, -1}, def.getJoyAreaAXIS(9015));
    }
}
