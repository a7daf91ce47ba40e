/*
 * Finds the pad mapping bound to an input device: one lazily created instance reads the
 * GamePadDevSet section afresh on each call.
 */
package com.syrevo.box.tools;

import java.util.HashMap;

/**
 * 设备与按键映射的绑定：KeyMappingList.ini 的 [GamePadDevSet] 段，设备标识=映射key
 */
public class GamepadDefinition {
	private static GamepadDefinition instance = null;

	public static GamepadDefinition getInstance() {
		if (instance == null)
			instance = new GamepadDefinition();
		return instance;
	}

	/**
	 * 获取设备绑定的手柄配置
	 * 
	 * @param inputType
	 *            设备标识 SdkUtil.getInputType
	 * @return 未绑定时返回null
	 */
	public JoystickBeans getDevKey(String inputType) {
		HashMap m = KeyMappingList.loadConfig().get("GamePadDevSet");
		// A missing section and a missing entry both give null; BoxContorlTest binds dev5 this
		// way.
		String key = m == null ? null : (String) m.get(inputType);
		return key == null ? null : KeyMappingList.getInstance().buildJoystickBeans(key);
	}
}
