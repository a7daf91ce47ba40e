/*
 * Gamepad helpers: a per-device identifier used to look up layouts, switching a mouse mode on or
 * off by reflectively calling non-public methods on the InputManager, and broadcasting that the
 * gamepad config changed.
 */
package com.syrevo.box.tools;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;

import java.lang.reflect.Method;

public class SdkUtil {

	// 手柄配置信息改变
	public static final String JOYSTICK_CONFIG_CHANGE = "com.syrevo.box.JoystickConfigChange";
	
	static String cachedInputType = "";
	
	/**
	 * 获取手柄设备标识：API 17及以上为设备描述符，否则为设备名
	 * @param inDev 手柄输入设备
	 * @return 设备标识
	 */
	public static String getInputType(InputDevice inDev) {
		String inputDescName = inDev.getName();
        // API 17 and above use the descriptor; older versions fall back to the device name.
        return Build.VERSION.SDK_INT>=17?
        		inDev.getDescriptor():
        		inputDescName; 
	}
	
	/**
	 * 通过反射关闭鼠标模式
	 * @param context
	 * @return true 调用成功 false 调用失败
	 */
	public static boolean closeMouse(Context context){
		// Below API 16 no reflective call is attempted.
		if (Build.VERSION.SDK_INT<16){
			return false;
		}
		else{
			boolean issucc = false;
			InputManager inputManager =
				(InputManager) context
					.getSystemService(Context.INPUT_SERVICE);
			
			Class mthArg[] = {Object.class};
			Object mthPar[] = {context};
			try {
				// getDeclaredMethod searches only the InputManager's runtime class; a missing
				// method or failed invoke is caught and leaves false.
				Method mth = inputManager.getClass().
						getDeclaredMethod ("closeMouse", mthArg);
				mth.setAccessible(true);
				mth.invoke(inputManager, mthPar);
				issucc = true;
			} catch (Exception e) {
			}
			return issucc;
		}	
	}
	
	/**
	 * 通过反射唤醒鼠标模式
	 * @param context
	 * @param devid 手柄对应的id
	 * @param xin X轴
	 * @param yin Y轴
	 * @param leftkey 左键对应的按键码
	 * @param rightkey 右键对应的按键码
	 * @return true 调用成功 false 调用失败
	 */
	public static boolean wakeMouse(Context context,int devid,int xin,int yin,int leftkey,int rightkey) {
		if (Build.VERSION.SDK_INT<16){
			return false;
		}
		else{
			Log.d("SdkUtil", "devid = "+devid+" xcode="+xin+" ycode="+yin);
			InputManager inputManager =
				(InputManager) context
					.getSystemService(Context.INPUT_SERVICE);
				Class mthArg[] = {Object.class,int.class, int.class, int.class,int.class,int.class};
				Object mthPar[] = {context, devid, xin, yin,leftkey,rightkey};
				// Two attempts with identical arguments; true is returned if either invoke
				// completes.
				try {
					Method mth = inputManager.getClass().
							getDeclaredMethod ("wakeMouse", mthArg);
					mth.setAccessible(true);
					mth.invoke(inputManager, mthPar);
				} catch (Exception e) {
					// 失败时再尝试一次
					try {
						Method mth = inputManager.getClass().
								getDeclaredMethod ("wakeMouse", mthArg);
						mth.setAccessible(true);
						mth.invoke(inputManager, mthPar);
					} catch (Exception e2) {
						return false;
					}
				}
			
			return true;	
		}
	}
	
	/**
	 * 手柄配置信息改变
	 * @param context
	 */
	public static void joystickConfigChange(Context context)
	{
		// Listeners register for the JOYSTICK_CONFIG_CHANGE action.
		context.sendBroadcast(new Intent(SdkUtil.JOYSTICK_CONFIG_CHANGE));		
	}
}
