/*
 * Performs a blocking login through a separate login service app over AIDL. login() binds the
 * service while holding sLock and waits on it. onServiceConnected then calls loginIn with the app
 * ID, time and check key, and the remote result fills loginResult, unbinds and notifies the
 * waiter. Every failure path goes through reportServiceMissing, which sets status -1 and wakes the
 * waiter. Connection callbacks are delivered on the main thread, so login must be called from
 * another thread.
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

import com.syrevo.box.sdk.server.aidl.ILoginCallBack;
import com.syrevo.box.sdk.server.aidl.LoginServiceAIDL;
import com.syrevo.boxclient.common.util.SystemManage;

public class SyrevoLogin {

    /**
     * 调用方Activity
     */
    private Activity activity;

    public SyrevoLogin(Activity activity) {
        this.activity = activity;
        this.appId = SystemManage.getApplicationMetaData(activity, "SYREVO_APPID");
    }

    /**
     * 应用的AppID
     */
    private String appId;

    private LoginServiceAIDL loginService = null;
    LoginResult loginResult = null;
    private long time;
    private String checkKey;


    /**
     * Returns a new LoginResult each call; if the service package is not installed, it returns at
     * once with status -1 and no bind.
     */
    public LoginResult login(long time, String checkkey) {
        this.time = time;
        this.checkKey = checkkey;
        Intent intent = new Intent();
        intent.setAction("com.syrevo.box.sdk.server.LoginService");

        loginResult = new LoginResult();

        if (!SystemManage.haveInstallApp(this.activity, "com.syrevo.box.sdk.server")) {
            reportServiceMissing(false);
        } else {
            /**
             * 线程等待登录结束
             */

            if (boundConnection != null) {
                // An earlier login is still bound, so it is unbound and a thread still waiting on
                // sLock is woken before the new bind.
                activity.unbindService(boundConnection);
                boundConnection = null;
                wakeWaiter();
            }
            // 持锁绑定：回调须等本线程进入 wait 后才能唤醒它
            synchronized (sLock) {
                activity.bindService(intent, loginConnection, Context.BIND_AUTO_CREATE);
                try {
                    // The wait has no timeout; it ends only when the callback or a failure path
                    // calls wakeWaiter.
                    sLock.wait();
                } catch (InterruptedException e) {
                    Log.e("SyrevoLogin", e.getMessage());
                }
            }
        }
        return loginResult;
    }


    /**
     * With isBind false, called before any bind, it only fills the result and the caller returns
     * on its own. With true, it also clears the static record, unbinds and wakes the waiter.
     */
    private void reportServiceMissing(boolean isBind) {
        loginResult.status = -1;
        loginResult.authorizationCode = null;
        loginResult.message = "服务不存在";
        if (isBind) {
            boundConnection = null;
            activity.unbindService(loginConnection);
            wakeWaiter();
        }
    }


    /**
     * notify wakes one thread waiting on sLock; the lock is static, so it is shared by all
     * instances.
     */
    private static void wakeWaiter() {
        synchronized (sLock) {
            try {
                sLock.notify();
            } catch (Exception ex) {
                Log.e("SyrevoLogin", ex.getMessage());
            }
        }
    }

    ServiceConnection loginConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            android.util.Log.d("SyrevoLogin", "onServiceDisconnected");
            // 服务进程在回调前退出
            if (boundConnection == this)
                reportServiceMissing(true);
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            loginService = LoginServiceAIDL.Stub.asInterface(service);
            if (loginService != null) {
                try {
                    // Recorded before the remote call so a disconnect or a new login() can
                    // recognise this connection as still in progress.
                    boundConnection = this;
                    loginService.loginIn(appId, time, checkKey, loginCallBack);

                } catch (RemoteException e) {
                    e.printStackTrace();
                    reportServiceMissing(true);
                }
            } else {
                reportServiceMissing(true);
            }
        }
    };

    private static ServiceConnection boundConnection = null;

    /**
     * Runs on a binder thread. The result is written before wakeWaiter takes sLock, so the waiter
     * sees it once it reacquires the lock.
     */
    ILoginCallBack.Stub loginCallBack = new ILoginCallBack.Stub() {

        @Override
        public final void result(int status, String authorizationCode,
                                 String message) throws RemoteException {
            Log.i("SyrevoLogin", "loginServiceConnection解除绑定");
            boundConnection = null;
            activity.unbindService(loginConnection);
            loginResult.status = status;
            loginResult.authorizationCode = authorizationCode;
            loginResult.message = message;
            wakeWaiter();
        }
    };


    /**
     * 线程同步锁
     */
    protected static final Object sLock = new Object();

    /**
     * 线程同步锁
     */
    protected static final Object sOutLock = new Object();


}
