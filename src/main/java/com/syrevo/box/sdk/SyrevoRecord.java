/*
 * Connects the calling activity to the speech recognition service and passes calls on to it.
 * registerRecord binds by action, and only when the connection arrives is the app's id registered
 * with the callback; the id comes from the SYREVO_APPID manifest meta-data. unRegisterRecord
 * undoes both steps, and handleComplete forwards a body while connected. Calls made while
 * unconnected do nothing, and remote errors are printed and dropped.
 */
package com.syrevo.box.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.syrevo.box.sdk.server.aidl.IRecordCallBack;
import com.syrevo.box.sdk.server.aidl.RecordServiceAIDL;
import com.syrevo.boxclient.common.util.SystemManage;

/**
 * 语音识别接口
 */
public class SyrevoRecord {

    /**
     * 调用方Activity
     */
    private Activity activity;

    public SyrevoRecord(Activity activity) {
        this.activity = activity;
        this.appId = SystemManage.getApplicationMetaData(activity, "SYREVO_APPID");
    }

    /**
     * 应用的AppID
     */
    private String appId;

    private ServiceConnection recordConnection;

    private RecordServiceAIDL recordService;

    public void registerRecord(final IRecordCallBack callBack) {
        // The connection is built once and reused, so the callback used is the one from the first
        // call until unRegisterRecord clears the connection.
        if (recordConnection == null) {
            recordConnection = new ServiceConnection() {

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Later calls become no-ops until the system connects again, at which point
                    // onServiceConnected registers anew.
                    recordService = null;
                }

                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    recordService = RecordServiceAIDL.Stub.asInterface(service);
                    if (recordService != null) {
                        try {
                            recordService.register(appId, callBack);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        Intent intent = new Intent();
        intent.setAction("com.syrevo.box.sdk.server.RecordService");
        activity.bindService(intent, recordConnection, Context.BIND_AUTO_CREATE);
    }

    public void unRegisterRecord() {
        // Unregistering goes first, while the service reference still works; clearing the
        // connection afterwards lets the next registerRecord build a new one.
        if (recordService != null) {
            try {
                recordService.unRegister(appId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (recordConnection != null) {
            activity.unbindService(recordConnection);
            recordConnection = null;
        }
    }

    /**
     * 通知语音服务Unity已处理完识别结果
     */
    public void handleComplete(String body) {
        if (recordService != null) {
            try {
                recordService.handleComplete(body);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
