/*
 * Bridges a Unity game and the box SDK. Unity calls unityMsg with a JSON Param whose type selects
 * login, start or exit logging, payment, or pay and voice listener registration. Replies and
 * callbacks are wrapped back into a Param and sent through sendMsg to the Unity object named by
 * regUnityMsgHD. Login and payment run on a cached thread pool, so their replies arrive later from
 * worker threads. Static fields hold the registered object name and the pay and record clients
 * shared between calls, and other entry points return gamepad layouts and toggle mouse mode.
 */
package com.syrevo.box.tools;

import android.os.RemoteException;
import android.util.Log;
import android.view.InputDevice;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.syrevo.box.sdk.PayResult;
import com.syrevo.box.sdk.Result;
import com.syrevo.box.sdk.SyrevoLog;
import com.syrevo.box.sdk.SyrevoLogin;
import com.syrevo.box.sdk.SyrevoPay;
import com.syrevo.box.sdk.SyrevoRecord;
import com.syrevo.box.sdk.server.aidl.ICommCallBack;
import com.syrevo.box.sdk.server.aidl.IRecordCallBack;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Unity SDK 通讯支持
 *
 * 初始化时调用  regUnityMsgHD 进行注册
 * 反初始化时调用 unRegUnityMsgHD 取消注册
 *
 * @Method:unityMsg
 *
 */
public class UnitySdkUtil {

    /**
     * Empty means no receiver is registered.
     */
    static String unityMsgHd = "";
    private static Gson mGson = new Gson();
    private static SyrevoRecord mSyrevoRecord;
    private static SyrevoPay mSyrevoPay;
    private static ThreadPoolExecutor threadPool
            = (ThreadPoolExecutor) Executors.newCachedThreadPool();


    /**
     * 获取设备的全部按键配置，找不到时使用默认配置
     * @param name
     * @return
     */
    public static int[] getUnityKey(String name){
        // Returns 75 ints (25 key codes, 25 axes, 25 states); the default layout is used when no
        // stored layout matches name.
        JoystickBeans joys = GamepadDefinition.getInstance().getDevKey(name);
        if(joys == null)
        {
            joys = JoystickBeans.getdef();
        }
        return joys.getSysAll();
    }

    /**
     * 注册Unity端的Handler,用于传递数据
     * msg: Unity端接收消息的对象名
     * @param msg
     * @return
     */
    public static boolean regUnityMsgHD(String msg)
    {
        unityMsgHd = msg;
        return true;
    }

    /**
     * 取消Unity端的Handler
     * @return
     */
    public static boolean unRegUnityMsgHD()
    {
        unityMsgHd = "";
        return true;
    }


    public static boolean sendMsg(String msg)
    {
        System.out.println("sendMsg = " + unityMsgHd + " -- " + msg);
        // Without a registered receiver, nothing is sent and false is returned.
        if(unityMsgHd.isEmpty())
        {
            return  false;
        }

        // Calls the method msg on the registered Unity object.
        UnityPlayer.UnitySendMessage(unityMsgHd, "msg", msg);
        return true;
    }

    /**
     * 为所有已配置的手柄唤醒鼠标模式
     * @param aBtnL
     * @param aBtnR
     * @return
     */
    public static boolean wakeMouseJava(int Joystickid, int aBtnL, int aBtnR) {
        int[] devids = InputDevice.getDeviceIds();
        boolean isok = false;
        for (int i = 0; i < devids.length; i++) {
            InputDevice dev = InputDevice.getDevice(devids[i]);
            // Skips devices without the joystick source class; devices without a stored layout are
            // skipped too.
            if (dev == null || (dev.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0)
            {
                continue;
            }

			String inputName = SdkUtil.getInputType(dev);
			JoystickBeans sgd = GamepadDefinition.getInstance().getDevKey(inputName);
			if (sgd != null) {
                // Joystickid 1 takes the left stick axes, anything else the right; aBtnL and aBtnR
                // are 0-based slots shifted to slot ids. isok keeps only the last woken device's
                // result.
                isok = SdkUtil.wakeMouse(UnityPlayer.currentActivity,
                        devids[i],
                        sgd.getJoyX(Joystickid),
                        sgd.getJoyY(Joystickid),
                        sgd.getKeyCode(aBtnL+9000),
                        sgd.getKeyCode(aBtnR+9000));
            }
        }
        return isok;
    }

    public static boolean closeMouse() {
        return SdkUtil.closeMouse(UnityPlayer.currentActivity);
    }



    /**
     * Unity消息接口
     * @param msg
     * @return
     */
    public static boolean unityMsg(String msg) {

        System.out.println("unityMsg = " + msg);
        // A null msg leaves param null and returns false; malformed JSON makes Gson throw.
        UnityUtil.Param param= null;
        if(msg!=null)
            param = mGson.fromJson(msg, UnityUtil.Param.class);
        if(param==null)
            return false;
        //消息类别
        int type = param.type;
        //消息体
        String body = param.body;
        // Only the auth type reports its handler's result; every other type, recognised or not,
        // returns true.
        if(type== UnityUtil.TYPE_GET_AUTH_CODE){
            return loginReq(body);
        }
        else{
            if(type == UnityUtil.TYPE_GAME_START){
                gameStartReq();
            }else if(type == UnityUtil.TYPE_GAME_EXIT){
                gameExitReq();
            }
            else if(type == UnityUtil.TYPE_PAY_APPLY){
                pay(body);
            }
            else if(type == UnityUtil.TYPE_REG_PAY_LISTENER){
                registerPay();
            }
            else if(type == UnityUtil.TYPE_UNREG_PAY_LISTENER){
                unRegisterPay();
            }
            else if(type == UnityUtil.TYPE_REG_VOICE_LISTENER){
                registerRecord();
            }
            else if(type == UnityUtil.TYPE_UNREG_VOICE_LISTENER){
                if(mSyrevoRecord!=null)
                {
                    mSyrevoRecord.unRegisterRecord();
                    mSyrevoRecord = null;
                }
            }else if(type == UnityUtil.TYPE_VOICE_NOTIFY){
                // Passes the Unity body to the recorder; ignored while no recorder is registered.
                if(mSyrevoRecord!=null)
                    mSyrevoRecord.handleComplete(body);
            }
        }

        return true;
    }

    /**
     * 游戏启动
     */
    private static void gameStartReq(){
        // A new SyrevoLog is created for each call.
        SyrevoLog mSyrevoLog = new SyrevoLog(UnityPlayer.currentActivity);
        mSyrevoLog.startApp();
    }

    /**
     * 游戏退出
     */
    private static void gameExitReq(){
        SyrevoLog mSyrevoLog = new SyrevoLog(UnityPlayer.currentActivity);
        mSyrevoLog.exitApp();
    }

    /**
     * Console日志
     */
    public static void log(String msg){
        System.out.println(msg);
    }

    /**
     * Log日志
     */
    public static void log(String type,String msg){
        Log.d(type, msg);
    }

    private  static boolean loginReq(String body){
        // False when body parses to null; otherwise true returns before the login finishes on the
        // pool.
        final UnityUtil.AuthCodeGetParm mLogin = mGson.fromJson(body,UnityUtil.AuthCodeGetParm.class);

        if(mLogin==null)
            return false;
        else{

            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    SyrevoLogin mSyrevoLogin = new SyrevoLogin(UnityPlayer.currentActivity);
                    Result mResult = mSyrevoLogin.login(mLogin.time,mLogin.checkkey);

                    // A null result sends nothing back to Unity.
                    if(mResult!=null){
                        String body = mGson.toJson(mResult);
                        UnityUtil.Param mParam = new UnityUtil.Param();
                        mParam.type = UnityUtil.TYPE_GET_AUTH_CODE;
                        mParam.body = body;
                        String data = mGson.toJson(mParam);
                        sendMsg(data);
                    }
                }
            });
            return true;
        }
    }


    /**
     * 支付请求
     */
    private  static boolean pay(final String body){
        // The parsed object only validates the body; pay receives the raw body string.
        final UnityUtil.PayApplyParm mPay = mGson.fromJson(body, UnityUtil.PayApplyParm.class);
        if(mPay==null){
            return false;
        }
        else{
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Created lazily here or in registerPay; unRegisterPay sets it back to null, so the
                    // task keeps its own reference.
                    SyrevoPay syrevoPay = mSyrevoPay;
                    if(syrevoPay==null)
                        mSyrevoPay = syrevoPay = new SyrevoPay(UnityPlayer.currentActivity);
                    PayResult mPayResult = syrevoPay.pay(body);

                    //payBack
                    String payResultBody = mGson.toJson(mPayResult);
                    UnityUtil.Param mParam = new UnityUtil.Param();
                    mParam.type = UnityUtil.TYPE_PAY_APPLY;
                    mParam.body = payResultBody;
                    String data = mGson.toJson(mParam);
                    // Sent even when pay returns null, in which case Gson yields the body "null".
                    sendMsg(data);

                }
            });

            return true;
        }
    }

    /**
     * 注册支付广播
     */
    private static void registerPay(){
        // Reuses the client that pay may already have created.
        if(mSyrevoPay==null)
            mSyrevoPay = new SyrevoPay(UnityPlayer.currentActivity);
        mSyrevoPay.registerPayNotify(new ICommCallBack.Stub() {
            @Override
            public int payPush(int code, String body) throws RemoteException {
                // Returns 0 when the body parses and -1 when it parses to null; Gson ignores
                // fields not in PayResponse, so the forwarded body carries only its fields.
                UnityUtil.PayResponse mResponse = mGson.fromJson(body,UnityUtil.PayResponse.class);
                if(mResponse!=null){

                    String data = mGson.toJson(mResponse);
                    UnityUtil.Param mParam = new UnityUtil.Param();
                    mParam.type = UnityUtil.TYPE_PAY_NOTIFY_RSV_OK;
                    mParam.body = data;
                    String msg = mGson.toJson(mParam);
                    sendMsg(msg);

                    return 0;
                }else {
                    return -1;
                }
            }
        });
    }

    /**
     * 反注册支付广播
     */
    private static void unRegisterPay(){
        // Clearing the field makes the next pay or registerPay create a fresh client.
        if(mSyrevoPay!=null){
            mSyrevoPay.unRegisterPayNotify();
            mSyrevoPay=null;
        }
    }

    /**
     * 注册语音识别广播
     */
    private static void registerRecord(){
        // Replaces mSyrevoRecord; any earlier instance is not unregistered here.
        mSyrevoRecord = new SyrevoRecord(UnityPlayer.currentActivity);
        mSyrevoRecord.registerRecord(new IRecordCallBack.Stub(){
            @Override
            public void recordSuccess(String token, String msg)
                    throws RemoteException {
                // The body sent to Unity is the JSON array [token, msg].
                String[] data = new String[2];
                data[0] = token;
                data[1] = msg;
                String body = mGson.toJson(data);

                UnityUtil.Param mParam = new UnityUtil.Param();
                mParam.type = UnityUtil.TYPE_VOICE_NOTIFY;
                mParam.body = body;
                String mMsg = mGson.toJson(mParam);
                sendMsg(mMsg);
            }
        });
    }

}
