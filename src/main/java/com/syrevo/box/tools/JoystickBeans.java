/*
 * Holds one gamepad layout as three parallel 25-slot arrays: key code, motion axis and state per
 * button slot. It derives lookup tables from them. The constructor copies the arrays into the flat
 * sysAll and builds reverse maps from key code and from axis to slot id (9000 plus slot). It then
 * resolves each standard MotionEvent axis to the stick or pad area it drives, recording which axis
 * feeds each direction of the left stick, right stick and direction pad. The getters hand out
 * these arrays and maps directly, not copies, so changes a caller makes show up in the bean, and
 * getdef builds the built-in default layout.
 */
package com.syrevo.box.tools;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;

public class JoystickBeans {
	/**
	 * If one key code sits in several slots, the later slot wins, so in the default layout DPAD_UP
	 * maps to 9006, not 9001.
	 */
	HashMap keyIndexMap = new HashMap();// key=按键码, value=9000+索引
	/**
	 * Filled like keyIndexMap, so an axis repeated across slots keeps its highest slot id, and
	 * that id is what resolveAxis switches on.
	 */
	HashMap joystickIndexMap = new HashMap();
	/**
	 * Slots 0-24 hold key codes, 25-49 axes and 50-74 states.
	 */
	int[] sysAll = new int[75];
	
	/**
	 * Entry i belongs to slot id 9000+i; a negative entry means the slot has nothing mapped.
	 */
	int[] sysKeyIdxKeys = null;
	int[] sysKeyIdxJoysticks = null;
	int[] sysKeyIdxStates = null;
	/**
	 * Area id resolved per axis by initAxis; stays -2 when the axis is mapped to no slot.
	 */
	int joyAreaX=-2;
	int joyAreaY=-2;
	int joyAreaRx=-2;
	int joyAreaRy=-2;
	int joyAreaZ=-2;
	int joyAreaRz=-2;
	int joyAreaHx=-2;
	int joyAreaHy=-2;
	int joyAreaLt=-2;
	/**
	 * Axes as [left-right, up-down]; an entry stays -2 until resolveAxis records an axis for it.
	 */
	int[] leftLeverAxis = {-2,-2};
	int[] rightLeverAxis = {-2,-2};
	int[] keyDirectionAxis = {-2,-2};
	/**
	 * Set only when an axis resolves to slot 9015 or 9017 respectively.
	 */
	int joyL2Axis=-2;
	int joyR2Axis=-2;
	int joyAreaRt=-2;
	int joyAreaBr=-2;
	int joyAreaGas=-2;

	/**
	 * Each array is expected to hold exactly 25 entries: the map loops read slots 0-24
	 * unconditionally and sysAll places the blocks at fixed offsets 0, 25 and 50.
	 */
	public JoystickBeans(int[] sysKeyIdxKeys, int[] sysKeyIdxJoysticks,
            int[] sysKeyIdxStates) {
        this.sysKeyIdxKeys = sysKeyIdxKeys;
        this.sysKeyIdxJoysticks = sysKeyIdxJoysticks;
        this.sysKeyIdxStates = sysKeyIdxStates;
        
        for(int i = 0; i < sysKeyIdxKeys.length; i++) // 将三个数组合并成数组sysAll
        	sysAll[i] = sysKeyIdxKeys[i];
        for(int i = 0; i < sysKeyIdxJoysticks.length; i++)
        	sysAll[i + 25] = sysKeyIdxJoysticks[i];
        for(int i = 0; i < sysKeyIdxStates.length; i++)
        	sysAll[i + (25 * 2)] = sysKeyIdxStates[i];
        
        // Negative (unmapped) slots are left out of the maps.
        for (int i = 0; i < 25; i++)// 初始化 map集合
        	if (sysKeyIdxKeys[i] >= 0)
        		keyIndexMap.put(sysKeyIdxKeys[i], 9000 + i);
        
        for (int i = 0; i < 25; i++)// 初始化 map集合
            if (sysKeyIdxJoysticks[i] >= 0)
                joystickIndexMap.put(sysKeyIdxJoysticks[i], 9000 + i);

        // Must run after the maps are built because resolveAxis reads joystickIndexMap.
        initAxis();
    }
	
	// 初始化摇杆坐标轴信息
	private void initAxis() {
		// Besides returning area ids, these calls fill leftLeverAxis, rightLeverAxis,
		// keyDirectionAxis and the trigger fields as a side effect.
		joyAreaX = resolveAxis(MotionEvent.AXIS_X);
        joyAreaY = resolveAxis(MotionEvent.AXIS_Y);
        joyAreaRx = resolveAxis(MotionEvent.AXIS_RX);
        joyAreaRy = resolveAxis(MotionEvent.AXIS_RY);
        joyAreaZ = resolveAxis(MotionEvent.AXIS_Z);
        joyAreaRz = resolveAxis(MotionEvent.AXIS_RZ);
        joyAreaHx = resolveAxis(MotionEvent.AXIS_HAT_X);
        joyAreaHy = resolveAxis(MotionEvent.AXIS_HAT_Y);
        joyAreaLt = resolveAxis(MotionEvent.AXIS_LTRIGGER);
        joyAreaRt = resolveAxis(MotionEvent.AXIS_RTRIGGER);
        joyAreaBr = resolveAxis(MotionEvent.AXIS_BRAKE);
        joyAreaGas = resolveAxis(MotionEvent.AXIS_GAS);
    }
	
	// 返回坐标轴所映射的按键区域，并记录各摇杆使用的坐标轴
	private int resolveAxis(int axis) {
        int result;
        // Folds paired direction slots into one area id: 9001-9004 become 9001, 9006-9009 become
        // 9006 and 9018-9021 become 9018, recording the axis in the matching [left-right, up-down]
        // array. 9015 and 9017 come back unchanged after the trigger field is set, and any other
        // slot passes through. In the default layout AXIS_X is stored under 9004, so
        // leftLeverAxis[0] becomes AXIS_X and 9001 is returned.
        if(!joystickIndexMap.containsKey(axis)) {
            result = -2;
        } else {
            result = (Integer) joystickIndexMap.get(axis);
            switch(result) {
                case 9001:
                case 9002:
                    // 左摇杆上下
                    leftLeverAxis[1] = axis;
                    result = 9001;
                    break;
                case 9003:
                case 9004:
                    // 左摇杆左右
                    leftLeverAxis[0] = axis;
                    result = 9001;
                    break;
                case 9006:
                case 9007:
                    // 方向键上下
                    keyDirectionAxis[1] = axis;
                    result = 9006;
                    break;
                case 9008:
                case 9009:
                    // 方向键左右
                    keyDirectionAxis[0] = axis;
                    result = 9006;
                    break;
                case 9015:
                    joyL2Axis = axis;
                    break;
                case 9017:
                    joyR2Axis = axis;
                    break;
                case 9018:
                case 9019:
                    // 右摇杆上下
                    rightLeverAxis[1] = axis;
                    result = 9018;
                    break;
                case 9020:
                case 9021:
                    // 右摇杆左右
                    rightLeverAxis[0] = axis;
                    result = 9018;
                    break;
                default:
                    break;
            }
        }
        return result;
    }
	
	/**
	 * keyidx is a slot id from 9000 to 9024; other values index outside the array.
	 */
	public int checkState(int keyidx) {
        return sysKeyIdxStates[keyidx - 9000];
    }
	
	/**
     * 获取左摇杆区域的按键状态.
     *
     * @return the int
     */
    public int getJoy1State() {
        // Slot 1, the left stick up slot in getdef, stands for the whole left stick area.
        return sysKeyIdxStates[1];
    }

    /**
     * 获取右摇杆区域的按键状态
     * @return
     */
    public int getJoy2State() {
        // Slot 18, the right stick up slot in getdef, stands for the whole right stick area.
        return sysKeyIdxStates[18];
    }

	public int[] getLeft_lever_axis() {
        return this.leftLeverAxis;
    }
	
	public int[] getSysAll() {
        return this.sysAll;
    }
	
	public int[] getRight_lever_axis() {
        return this.rightLeverAxis;
    }
	
	public int[] getSysKeyIdxJoysticks() {
        return sysKeyIdxJoysticks;
    }
	
	/**
     * 获取X轴映射的按键区域.
     *
     * @return the int
     */
    public Integer getJoy_area_x() {
        return joyAreaX;
    }

    /**
     * 获取Y轴映射的按键区域.
     *
     * @return the int
     */
    public Integer getJoy_area_y() {
        return joyAreaY;
    }

    public Integer getJoy_area_rx() {
        return joyAreaRx;
    }

    /**
     * 获取RY轴映射的按键区域.
     *
     * @return the int
     */
    public Integer getJoy_area_ry() {
        return joyAreaRy;
    }

    public Integer getJoy_area_z() {
        return joyAreaZ;
    }

    public Integer getJoy_area_rz() {
        return joyAreaRz;
    }

    public Integer getJoy_area_hx() {
        return joyAreaHx;
    }

    public Integer getJoy_area_hy() {
        return joyAreaHy;
    }

    public int getJoy_area_lt() {
        return joyAreaLt;
    }

    public int getJoy_l2_axis() {
        return joyL2Axis;
    }

    public int getJoy_r2_axis() {
        return joyR2Axis;
    }

    public int getJoy_area_rt() {
        return joyAreaRt;
    }

    public int getJoy_area_br() {
        return joyAreaBr;
    }

    public int getJoy_area_gas() {
        return joyAreaGas;
    }
    
    /*
     * 默认手柄配置
     */
    public static JoystickBeans getdef() {
		// -2 marks a slot with no key; the DPAD keys appear twice, for the left stick slots 1-4
		// and for the pad slots 6-9.
		int[] def_keys = {
		           	KeyEvent.KEYCODE_HOME,//000
		           	KeyEvent.KEYCODE_DPAD_UP,//001
		           	KeyEvent.KEYCODE_DPAD_DOWN,//002
		           	KeyEvent.KEYCODE_DPAD_LEFT,//003
		           	KeyEvent.KEYCODE_DPAD_RIGHT,//004
		           	KeyEvent.KEYCODE_BUTTON_THUMBL,//005
		           	KeyEvent.KEYCODE_DPAD_UP,//006
		           	KeyEvent.KEYCODE_DPAD_DOWN,//007
		           	KeyEvent.KEYCODE_DPAD_LEFT,//008
		           	KeyEvent.KEYCODE_DPAD_RIGHT,//009
		           	KeyEvent.KEYCODE_BUTTON_A,//010
		           	KeyEvent.KEYCODE_BUTTON_B,//011
		           	KeyEvent.KEYCODE_BUTTON_X,//012
		           	KeyEvent.KEYCODE_BUTTON_Y,//013
		           	KeyEvent.KEYCODE_BUTTON_L1,//014
		           	-2,//015   
		           	KeyEvent.KEYCODE_BUTTON_R1,//016
		           	-2,//017
		           	-2,//018
		           	-2,//019
		           	-2,//020
		           	-2,//021
		           	KeyEvent.KEYCODE_BUTTON_THUMBR,//022
		           	KeyEvent.KEYCODE_BACK,//023
		           	KeyEvent.KEYCODE_BUTTON_START};//024
	   		
	   		// Every slot starts at -2, then each direction pair shares one axis, e.g. slots 3 and
	   		// 4 both read AXIS_X.
	   		int[] def_Joysticks = new int[25];
	       	for(int i = 0; i < def_Joysticks.length; i++)
	       		def_Joysticks[i] = -2; 
	       	def_Joysticks[3] = MotionEvent.AXIS_X;//左摇杆 --左右-- 
	       	def_Joysticks[4] = MotionEvent.AXIS_X;//左摇杆 --左右--
	        def_Joysticks[1] = MotionEvent.AXIS_Y;//左摇杆 --上下--
	       	def_Joysticks[2] = MotionEvent.AXIS_Y;//左摇杆 --上下--
	        def_Joysticks[8] = MotionEvent.AXIS_HAT_X;//方向键-- 左右--
	        def_Joysticks[9] = MotionEvent.AXIS_HAT_X;//方向键-- 左右--
	        def_Joysticks[6] = MotionEvent.AXIS_HAT_Y;//方向键-- 上下--
	        def_Joysticks[7] = MotionEvent.AXIS_HAT_Y;//方向键-- 上下--
	        def_Joysticks[18] = MotionEvent.AXIS_RZ;//右摇杆 --上下--
	        def_Joysticks[19] = MotionEvent.AXIS_RZ;//右摇杆 --上下--
	        def_Joysticks[20] = MotionEvent.AXIS_Z;//右摇杆 --左右--
	        def_Joysticks[21] = MotionEvent.AXIS_Z;//右摇杆 --左右--
	        def_Joysticks[15] = MotionEvent.AXIS_LTRIGGER;//左扳机
	        def_Joysticks[17] = MotionEvent.AXIS_RTRIGGER;//右扳机
	        
	        // 3 means key and axis, 1 key only, 2 axis only, -2 neither; slot 1 (DPAD_UP, AXIS_Y)
	        // gets 3, slot 0 (HOME only) gets 1 and slot 15 (no key, AXIS_LTRIGGER) gets 2.
	        int[] def_states = new int[25];
	        for(int i = 0; i < def_states.length; i++){
	        	if(def_keys[i] >= 0 && def_Joysticks[i] >= 0) {
	        		def_states[i] = 3;
	        	}else if(def_keys[i] >= 0) {
	        		def_states[i] = 1;
	        	}else if(def_Joysticks[i] >= 0) {
	        		def_states[i] = 2;
	        	}else {
	        		def_states[i] = -2;
	        	}
	        }
			
			return new JoystickBeans(def_keys, def_Joysticks, def_states);
	}
    
	public int getInxJoysticks(int key) {
        // Takes a slot id; any value at or below 0 returns 0 without indexing.
        return key <= 0 ? 0 : sysKeyIdxJoysticks[key - 9000];
    }

    public int getJoyX(int joyidx) {
        // joyidx 1 picks slot 3, the left stick's left slot; any other value picks slot 20 on the
        // right stick.
        if (joyidx == 1) {
            return sysKeyIdxJoysticks[3];
        }
        return sysKeyIdxJoysticks[20];
    }

    public int getJoyY(int joyidx) {
        // joyidx 1 picks slot 1; any other value picks slot 18.
        if (joyidx == 1) {
            return sysKeyIdxJoysticks[1];
        }
        return sysKeyIdxJoysticks[18];
    }
    
    /**
     * 左摇杆区域是否映射了摇杆轴
     * @return
     */
    public boolean joy1isMove() {
        boolean res = false;
        // States 2 and 3 both carry an axis; 1 and -2 give false.
        switch (getJoy1State()) {
            case 2:
            case 3:
                res = true;
                break;
        }
        return res;
    }

    /**
     * 右摇杆区域是否映射了摇杆轴
     * @return
     */
    public boolean joy2isMove() {
        boolean res = false;
        switch (getJoy2State()) {
            case 2:
            case 3:
                res = true;
                break;
        }
        return res;
    }

    /**
     * 返回按键区域(9001 左摇杆, 9006 方向键, 9018 右摇杆)记录的坐标轴 [左右, 上下]，其余区域为 {-1, -1}
     */
    public int[] getJoyAreaAXIS(int joyArea) {
        // The three stick arrays are returned live; any other area gets a fresh {-1, -1}.
        switch (joyArea) {
            case 9001:
                return leftLeverAxis;
            case 9006:
                return keyDirectionAxis;
            case 9018:
                return rightLeverAxis;
        }
        return new int[] { -1, -1 };
    }
    
    public int getKeyCode(int keyid) {
        // getKeyCode(9010) returns slot 10's key code, BUTTON_A in the default layout; values at
        // or below 0 return 0.
        return keyid <= 0 ? 0 : sysKeyIdxKeys[keyid - 9000];
    }

    public Integer getKeyIdx(Integer keyid) {
        // Null when the key code is in no slot or only in slots the constructor skipped.
        return (Integer) keyIndexMap.get(keyid);
    }

    public HashMap getKeyMap() {
        return keyIndexMap;
    }

    public int[] getKey_direction_axis() {
        return keyDirectionAxis;
    }
    
    public HashMap getJoyMap() {
        return joystickIndexMap;
    }
    
    public int[] getSysKeyIdxStates() {
        return sysKeyIdxStates;
    }

    public int[] getSysKeyIdxkeys() {
        return sysKeyIdxKeys;
    }

}
