/*
 * Callback for pad changes; BoxContorlTest shows that devId is the device id, not the slot.
 */
package com.syrevo.box.tools;

/**
 * 游戏实现：手柄连接或配置变化时回调
 */
public interface LinkChangeInteface {
    void linkChange(int devId, JoystickBeans joystick);
}
