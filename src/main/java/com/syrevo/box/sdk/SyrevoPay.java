/*
 * Runs payments and payment notifications through a separate service app over AIDL. pay() adds the
 * app ID to the order JSON when it is missing, then binds the pay service while holding sLock and
 * waits. The connection calls pay with the order, a stand-alone flag and a callback, whose result
 * fills payResult, unbinds and wakes the caller. registerPayNotify keeps a separate, longer-lived
 * binding to a comm service that passes notifications to the caller's ICommCallBack until
 * unRegisterPayNotify.
 */
package com.syrevo.box.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.syrevo.box.sdk.server.aidl.CommServiceAIDL;
import com.syrevo.box.sdk.server.aidl.ICommCallBack;
import com.syrevo.box.sdk.server.aidl.IPayCallBack;
import com.syrevo.box.sdk.server.aidl.PayServiceAIDL;
import com.syrevo.boxclient.common.util.SystemManage;

/**
 * 支付接口
 *
 */

public class SyrevoPay {

    /**
     * 调用方Activity
     */
    private Activity activity;

    public SyrevoPay(Activity activity) {
        this.activity = activity;
        this.appId = SystemManage.getApplicationMetaData(activity, "SYREVO_APPID");
        String standAloneVer = SystemManage.getApplicationMetaData(this.activity, "SYREVO_STAND_ALONE_VER");
        // Only the presence of the metadata key matters; its value is not read.
        if (standAloneVer != null) {
            this.standAlone = true;
        }
    }

    /**
     * 应用的AppID
     */
    private String appId;
    private PayServiceAIDL payService = null;
    private PayResult payResult = null;
    private boolean standAlone = false;

    /**
     * Returns null without binding when the app ID or order is missing, and status -1 when the
     * service package is not installed. Otherwise it blocks the calling thread until the service
     * answers, so it must not run on the main thread.
     */
    public PayResult pay(String payinfo) {
        if (appId == null)
            return null;
        if (payinfo == null)
            return null;

        // payinfo must end with its closing brace, since the last character is dropped. Example:
        // appId A and {"price":1} become {"price":1,"appid":"A"}. A string that already contains
        // the quoted app ID anywhere is left unchanged.
        if (!payinfo.contains("\"" + appId + "\"")) {
            int endIndex = payinfo.length() - 1;
            payinfo = payinfo.substring(0, endIndex) + ",\"appid\":\"" + appId
                    + "\"}";
            Log.i("SyrevoPay", "pay:" + payinfo);
        }

        // Kept in a field because the connection callback, not pay(), sends the order.
        this.payInfo = payinfo;
        Intent intent = new Intent();
        intent.setAction("com.syrevo.box.sdk.server.PayService");

        payResult = new PayResult();

        if (!SystemManage.haveInstallApp(this.activity, "com.syrevo.box.sdk.server")) {
            reportServiceMissing(false);
        } else {
            /**
             * 线程等待支付结束
             */
            if (boundPayConnection != null) {
                // An earlier payment still bound is unbound and its waiting thread woken before
                // the new bind.
                activity.unbindService(boundPayConnection);
                wakeWaiter();
                boundPayConnection = null;
            }
            // 持锁绑定：回调须等本线程进入 wait 后才能唤醒它
            synchronized (sLock) {
                activity.bindService(intent, payConnection, Context.BIND_AUTO_CREATE);
                try {
                    // The wait has no timeout; only the pay callback or reportServiceMissing ends
                    // it.
                    sLock.wait();
                } catch (InterruptedException e) {
                    Log.e("SyrevoPay", e.getMessage());
                }
            }
        }
        return payResult;
    }

    ServiceConnection payConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            android.util.Log.d("SyrevoPay", "onServiceDisconnected");
            // 服务进程在回调前退出
            if (boundPayConnection == this)
                reportServiceMissing(true);
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            payService = PayServiceAIDL.Stub.asInterface(service);
            if (payService != null) {
                try {
                    // Recorded before the remote call so a disconnect or a new pay() can recognise
                    // this connection as still in progress.
                    boundPayConnection = this;
                    payService.pay(payInfo, standAlone, payCallBack);

                } catch (RemoteException e) {
                    e.printStackTrace();
                    reportServiceMissing(true);
                }
            } else {
                reportServiceMissing(true);
            }
        }
    };

    private static ServiceConnection boundPayConnection = null;

    /**
     * Runs on a binder thread; the result fields are written before wakeWaiter takes sLock, so the
     * waiting caller sees them.
     */
    IPayCallBack.Stub payCallBack = new IPayCallBack.Stub() {

        @Override
        public final void result(int errorCode, String errorMessage)
                throws RemoteException {
            Log.i("SyrevoPay", "loginServiceConnection解除绑定 errorMessage:" + errorMessage
                    + " errorCode:" + errorCode);
            boundPayConnection = null;
            activity.unbindService(payConnection);
            payResult.message = errorMessage;
            payResult.status = errorCode;
            wakeWaiter();
        }

    };

    /**
     * Separate from payConnection so the notification binding survives across payments. It is
     * created once, reused by later registerPayNotify calls, and cleared by unRegisterPayNotify.
     */
    private ServiceConnection notifyConnection;

    private CommServiceAIDL commService;

    public void registerPayNotify(final ICommCallBack callBack) {
        if (notifyConnection == null) {
            notifyConnection = new ServiceConnection() {

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    android.util.Log.d("SyrevoPay", "onServiceDisconnected");
                    commService = null;
                }

                @Override
                public final void onServiceConnected(ComponentName name,
                                                     IBinder service) {
                    commService = CommServiceAIDL.Stub.asInterface(service);
                    if (commService != null) {
                        try {
                            Log.i("SyrevoPay", "callBack is null " + (callBack == null));
                            // Registers under the app ID, the same key unRegisterPayNotify uses to
                            // remove it.
                            commService.register(appId, callBack);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        Intent intent = new Intent();
        intent.setAction("com.syrevo.box.sdk.server.CommService");
        activity.bindService(intent, notifyConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Unregisters first while commService is still bound, then unbinds; commService itself is
     * cleared only by onServiceDisconnected.
     */
    public void unRegisterPayNotify() {
        if (commService != null) {
            try {
                commService.unRegister(appId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (notifyConnection != null) {
            activity.unbindService(notifyConnection);
            notifyConnection = null;
        }

    }

    /**
     * Wakes one thread waiting on the static sLock, which is shared by all SyrevoPay instances.
     */
    private static void wakeWaiter() {
        synchronized (sLock) {
            try {
                sLock.notify();
            } catch (Exception ex) {
                Log.e("SyrevoPay", ex.getMessage());
            }
        }
    }

    /**
     * With isBind false, used before any bind, it only fills the result. With true, it also clears
     * the static record, unbinds and wakes the waiting pay() call.
     */
    private void reportServiceMissing(boolean isBind) {
        payResult.message = "服务不存在";
        payResult.status = -1;
        if (isBind) {
            boundPayConnection = null;
            activity.unbindService(payConnection);
            wakeWaiter();
        }
    }

    /**
     * 线程同步锁
     */
    protected static final Object sLock = new Object();

    private String payInfo;

}
