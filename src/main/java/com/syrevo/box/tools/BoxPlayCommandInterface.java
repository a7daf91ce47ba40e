/*
 * Callbacks BoxContorl makes into the game for gamepad events; BoxContorlTest shows down,
 * long-press and up carrying the same key index, and axis values scaled by 100.
 */
package com.syrevo.box.tools;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 游戏实现的手柄事件回调，devSlot为手柄槽位，keyIdx为按键序号(9000+索引)；返回true表示已处理
 */
public interface BoxPlayCommandInterface {
    boolean playJoystickGenericMotionEvent(int devSlot, MotionEvent event);

    // joyType: 1 左摇杆, 2 右摇杆, 3 方向键
    boolean playJoystickGenericMotionEvent(int devSlot, int joyType, int x, int y, int lastX, int lastY);

    /**
     * value and lastValue let the game see the change, e.g. 100 from 0 when a trigger is pressed
     * fully.
     */
    boolean playJoystickGenericMotionEventKey(int devSlot, int keyIdx, int axis, int value, int lastValue);

    boolean PlayKeyDown(int devSlot, int keyIdx, KeyEvent event);

    boolean PlayLongPressKeyDown(int devSlot, int keyIdx, int repeatCount, KeyEvent event);

    boolean PlayKeyUP(int devSlot, int keyIdx, KeyEvent event);
}
