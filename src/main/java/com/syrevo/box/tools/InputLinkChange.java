/*
 * Turns device broadcasts into BoxContorl calls. USB detach and attach become devChange(false) and
 * devChange(true), and a pad config change becomes changeDevConfig. A Bluetooth input state change
 * reports attached or removed, and any other action is ignored.
 */
package com.syrevo.box.tools;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 手柄连接变化广播：USB插拔、蓝牙输入设备连接变化、手柄配置变化
 */
public class InputLinkChange extends BroadcastReceiver {
    private final BoxContorl boxContorl;

    public InputLinkChange(BoxContorl boxContorl) {
        this.boxContorl = boxContorl;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
            boxContorl.devChange(false);
        } else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
            boxContorl.devChange(true);
        } else if (SdkUtil.JOYSTICK_CONFIG_CHANGE.equals(action)) {
            boxContorl.changeDevConfig();
        } else if ("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
            // Only the CONNECTED state counts as attached; a missing extra defaults to
            // DISCONNECTED and so reports a removal.
            boxContorl.devChange(intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED);
        }
    }
}
