/*
 * Adds the default pad's key and joystick mappings from JoystickBeans.getdef to the shared
 * KeyMappingList.
 */
package com.syrevo.box.tools;

/**
 * 默认手柄配置
 */
public class DefPadSet {

	/**
	 * 将默认手柄配置(JoystickBeans.getdef)加入按键映射列表，保存时一并写入
	 */
	public static void loadDefaultPads() {
		JoystickBeans def = JoystickBeans.getdef();
		KeyMappingList.getInstance().addKeySet(def.getSysKeyIdxkeys(),
				def.getSysKeyIdxJoysticks());
	}
}
