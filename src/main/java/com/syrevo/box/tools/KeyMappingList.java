/*
 * Keeps gamepad layouts read from an INI file as three maps sharing one layout key, holding
 * per-slot key codes, axes and states as 25-int arrays, and builds JoystickBeans from them.
 * loadMappings refills the maps from the file, and saveConfig writes every entry back as
 * comma-separated text via joinCsv and parseCsv. An interactive session runs beginMapping, then
 * setMappingKey per slot, then endMapping, which registers the finished layout through addKeySet.
 * One shared instance is reached through getInstance.
 */
package com.syrevo.box.tools;

import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * 虚拟键盘按键映射匹配列表管理
 * 
 */
public class KeyMappingList {
	private static KeyMappingList instance = null;

	private static final String configPath = Environment
			.getExternalStorageDirectory().getAbsoluteFile()
			+ "/box/KeyMappingList.ini";
	private final Map gamePadKeySets = new HashMap();
	private final Map joystickSets = new HashMap();
	private final Map stateSets = new HashMap();
	/**
	 * Working arrays for the current session; -1 marks a slot not yet set.
	 */
	private final int[] keyMapping = new int[25];
	private final int[] joystickMapping = new int[25];
	private boolean mappingInProgress = false;

	/**
	 * codes 中按键值用逗号分隔并转化为字符串
	 * 
	 * @param codes
	 *            按键值数组
	 * @return 逗号分隔的字符创
	 */
	private static String joinCsv(int[] codes) {
		// {1, -2, 3} becomes "1,-2,3" with no trailing comma; an empty array gives an empty
		// string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < codes.length; i++) {
			sb.append(codes[i]);
			if (i < codes.length - 1)
				sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * 初始化手柄映射匹配信息
	 */
	protected static void initInstance() {
		// Always replaces any existing instance, unlike getInstance.
		instance = new KeyMappingList();
		instance.loadMappings();
	}

	/**
	 * 加载手柄按键配置信息
	 * 
	 * @return 包含所有手柄按键信息的配置类
	 */
	static Config loadConfig() {
		// When the file does not load, an empty config bound to the same path is returned so a
		// later save creates the file; only this path calls DefPadSet.loadDefaultPads().
		Config config = Config.fromIni(configPath, false, "utf-8");
		if (config == null) {
			config = new Config();
			config.setIsini(true);

			config.setPath(configPath);
			DefPadSet.loadDefaultPads(); // 加载默认的手柄配置信息
		}
		return config;
	}

	/**
	 * 按键值由逗号分隔，解析成数组
	 * 
	 * @param value
	 *            逗号分隔的按键值
	 * @return keycodes数组
	 */
	private static int[] parseCsv(String value) {
		// Always returns 25 ints and slots not present stay 0, so "3,-2,7" gives 3, -2, 7 and then
		// zeros. Scanning stops once index 24 is written, dropping later values. An empty field
		// such as "1,,2" or non-numeric text makes Integer.valueOf throw NumberFormatException.
		char[] cc = value.toCharArray();
		StringBuffer sb = new StringBuffer();// 临时存储值
		int[] keycodes = new int[25];
		int index = -1;
		for (char c : cc) {
			if (index >= 24)
				break;// 最多25个值
			switch (c) {
			case ',':// 当 ',' 时，切换保存
				index++;
				keycodes[index] = Integer.valueOf(sb.toString());
				sb.setLength(0);
				break;
			default:
				sb.append(c);
			}
		}
		// Stores the final value, which has no comma after it.
		if (sb.length() > 0 && ++index < 25) {
			keycodes[index] = Integer.valueOf(sb.toString());
		}
		return keycodes;
	}

	/**
	 * 加载按键信息，包括虚拟键盘和摇杆
	 */
	private void loadMappings() {
		Config config = loadConfig();
		// Sections are read only when GamePadkeySet exists; each map is cleared first, so layouts
		// added by addKeySet but not saved are dropped.
		if (config != null && config.containsKey("GamePadkeySet")) {
			int[] keyCodes;
			{
				// 手柄按键设置
				HashMap m = config.get("GamePadkeySet");
				this.gamePadKeySets.clear();
				for (String k : (String[]) m.keySet().toArray(new String[0])) {
					keyCodes = parseCsv((String) m.get(k));
					this.gamePadKeySets.put(k, keyCodes);
				}
			}
			{
				// 摇杆
				HashMap m = config.get("GamePadJoystickSet");
				this.joystickSets.clear();
				for (String k : (String[]) m.keySet().toArray(new String[0])) {
					keyCodes = parseCsv((String) m.get(k));
					this.joystickSets.put(k, keyCodes);
				}
			}
			{
				// 状态设置
				HashMap m = config.get("GamePadStateSet");
				this.stateSets.clear();
				for (String k : (String[]) m.keySet().toArray(new String[0])) {
					keyCodes = parseCsv((String) m.get(k));
					this.stateSets.put(k, keyCodes);
				}
			}
		}
	}

	/**
	 * 获取按键设置单例
	 * 
	 * @return 单例对象
	 */
	public static KeyMappingList getInstance() {
		if (instance == null) {
			instance = new KeyMappingList();
			instance.loadMappings();
		}
		return instance;
	}

	/**
	 * 根据key构建手柄信息
	 * 
	 * @param key
	 * @return
	 */
	protected final JoystickBeans buildJoystickBeans(String key) {
		loadMappings();// 重新加载全部的按键映射
		// Because of the reload, an unsaved layout may not be found; a key missing from any of the
		// three maps yields null.
		int[] keyset = (int[]) this.gamePadKeySets.get(key);
		int[] joyset = (int[]) this.joystickSets.get(key);
		int[] stateset = (int[]) this.stateSets.get(key);
		if (keyset == null || joyset == null || stateset == null)
			return null;
		return new JoystickBeans(keyset, joyset, stateset);
	}

	/**
	 * 添加一个新的映射信息
	 * 
	 * @param keyMap
	 *            按键
	 * @param joyMap
	 *            摇杆
	 * @return 新映射的key，映射不完整时返回null
	 */
	public String addKeySet(int[] keyMap, int[] joyMap) {
		String key = null;
		if (!checkMapping(keyMap) || !checkMapping(joyMap)) {
			return null;
		}
		// Both input arrays need at least 25 entries.
		int[] stateMap = new int[25];
		for (int i = 0; i < stateMap.length; i++) {// key与JoyStick都有为3，只有Key为1，只有JoyStick为2
			if (keyMap[i] >= 0 && joyMap[i] >= 0)
				stateMap[i] = 3;
			else if (keyMap[i] >= 0)
				stateMap[i] = 1;
			else if (joyMap[i] >= 0)
				stateMap[i] = 2;
			else {
				stateMap[i] = -2;
			}
		}

		// The two CSV strings are joined with no separator before makeKey, and the arrays are
		// stored by reference.
		key = BaseUtil.makeKey(joinCsv(keyMap) + joinCsv(joyMap));
		this.gamePadKeySets.put(key, keyMap);
		this.joystickSets.put(key, joyMap);
		this.stateSets.put(key, stateMap);
		return key;
	}

	/**
	 * 开始本次映射 keyMapping与joystickMapping全部置为-1 mappingInProgress为true
	 */
	public void beginMapping() {
		this.mappingInProgress = true;
		for (int i = 0; i < this.keyMapping.length; i++)
			this.keyMapping[i] = -1;
		for (int i = 0; i < this.joystickMapping.length; i++)
			this.joystickMapping[i] = -1;
	}

	/**
	 * 检测按键值里是否存在-1，存在-1说明存在未设置的按键值
	 * 
	 * @param mapping
	 *            引用类型的键值表
	 * @return 键值合理返回true，否则返回false
	 */
	public boolean checkMapping(int[] mapping) {
		boolean res = true;
		for (int i = 0; i < mapping.length; i++) {
			// -2, meaning deliberately unmapped, passes; only -1 fails.
			if (mapping[i] == -1) {
				res = false;
				break;
			}
		}
		return res;
	}

	/**
	 * 结束一次按键映射 KeyMappingList.endMapping()
	 * 
	 * @return 未在映射或按键值不合理时返回null，否则返回新映射的key
	 */
	public String endMapping() {
		String res = null;
		// An incomplete mapping leaves the session open, so more setMappingKey calls can follow.
		if (!this.mappingInProgress)
			return null;
		if (checkMapping(keyMapping) && checkMapping(joystickMapping)) {
			this.mappingInProgress = false;
			System.out.println(" aaaaaaaaaaaaaaaaaaaaaaaa   set false");
			// 保存副本，下一次映射重用工作数组
			res = addKeySet(keyMapping.clone(), joystickMapping.clone());
		}
		return res;
	}

	/**
	 * 手柄按键映射信息完成后，保存后用于游戏中。
	 * 获取gamePadKeySets 遍历gamePadKeySets，取码对应的手柄映射信息，向config中添加["GamePadkeySet"]:(code,value)) 
	 * 获取joystickSets 遍历joystickSets，取码对应的手柄映射信息，向config中添加["GamePadJoystickSet"]:(code,value)) 
	 * 获取stateSets 遍历stateSets，取码对应的手柄映射信息，向config中添加["GamePadStateSet"]:(code,value)) 
	 * 保存
	 */
	public void saveConfig() {
		// Every entry in the three maps is written into the freshly loaded config before it is
		// saved.
		Config config = loadConfig();
		if (config != null) {
			{
				//保存手柄按键映射
				for (String k : (String[]) this.gamePadKeySets.keySet()
						.toArray(new String[0]))
					config.setData("GamePadkeySet", k,
							joinCsv((int[]) this.gamePadKeySets.get(k)), false);
			}
			{
				//保存摇杆按键映射
				for (String k : (String[]) this.joystickSets.keySet().toArray(
						new String[0]))
					config.setData("GamePadJoystickSet", k,
							joinCsv((int[]) this.joystickSets.get(k)), false);
			}
			{
				//保存状态按键映射
				for (String k : (String[]) this.stateSets.keySet().toArray(
						new String[0]))
					config.setData("GamePadStateSet", k,
							joinCsv((int[]) this.stateSets.get(k)), false);
			}
			config.save();
		}
	}

	/**
	 * 设置映射
	 * 
	 * @param index
	 *            按键索引(从9000开始)
	 * @param key
	 *            按键码，小于0时记为-2
	 * @param joystick
	 *            摇杆轴，小于0时记为-2
	 */
	public void setMappingKey(int index, int key, int joystick) {
		if (this.mappingInProgress) {
			// index runs from 9000 to 9024; negatives become -2 so an intentionally empty slot
			// passes checkMapping.
			this.keyMapping[index - 9000] = key < 0 ? -2 : key;
			this.joystickMapping[index - 9000] = joystick >= 0 ? joystick
					: -2;
		}
	}
}
