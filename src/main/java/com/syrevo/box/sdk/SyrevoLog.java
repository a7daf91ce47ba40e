/*
 * Reports app start and exit events to an external core service over AIDL. Each call binds the
 * service by intent action and sends one saveLog record with the app ID read from manifest
 * metadata. It then unbinds from inside the connection callback. Both calls do nothing when the
 * SYREVO_APPID metadata is absent.
 */
package com.syrevo.box.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.syrevo.boxclient.aidl.CoreServiceAIDL;
import com.syrevo.boxclient.common.util.SystemManage;

public class SyrevoLog {

    /**
     * 调用方Activity
     */
    private Activity activity;

    public SyrevoLog(Activity activity) {
        this.activity = activity;
        this.appId = SystemManage.getApplicationMetaData(activity, "SYREVO_APPID");
    }

    /**
     * 应用的AppID
     */
    private String appId;

    private CoreServiceAIDL coreService;
    ServiceConnection bindConnection;

    public void startApp() {
        if (appId == null)
            return;
        // The connection is one-shot: it unbinds itself after logging, so every startApp binds
        // anew. exitApp overwrites bindConnection with its own connection.
        bindConnection = new ServiceConnection() {
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                coreService = null;
            }

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                coreService = CoreServiceAIDL.Stub.asInterface(service);
                if (coreService != null) {
                    try {
                        coreService.saveLog(appId, "1", "1");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Unbinds even when saveLog throws, because the try covers only the remote
                    // call.
                    activity.unbindService(this);

                }
            }
        };

        Intent intent = new Intent();
        intent.setAction("com.syrevo.boxclient.service.CoreService");
        // Binding is asynchronous, so startApp returns before the record is written; nothing is
        // sent if the service never connects.
        activity.bindService(intent, bindConnection, Context.BIND_AUTO_CREATE);
    }

    public void exitApp() {
        if (appId == null)
            return;
        bindConnection = new ServiceConnection() {
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                coreService = null;
            }

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                coreService = CoreServiceAIDL.Stub.asInterface(service);
                if (coreService != null) {
                    try {
                        coreService.saveLog(appId, "5", null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // As in startApp, the connection unbinds itself once the exit record has been
                    // sent or has failed.
                    activity.unbindService(this);

                }
            }
        };

        Intent intent = new Intent();
        intent.setAction("com.syrevo.boxclient.service.CoreService");
        // Returns at once; the exit record is sent later from onServiceConnected.
        activity.bindService(intent, bindConnection, Context.BIND_AUTO_CREATE);
    }
}
