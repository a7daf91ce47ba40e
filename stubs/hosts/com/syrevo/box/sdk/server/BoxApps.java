/*
 * Stand-in for the box's own apps under Robolectric: the box server app (login, pay, comm and
 * record services) and the box client's core service, one plain binder for each action the SDK
 * binds. install() makes the server package installed and hands Robolectric each binder. The
 * services log what they are given under the tag "BoxApps".
 */
package com.syrevo.box.sdk.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.syrevo.box.sdk.server.aidl.CommServiceAIDL;
import com.syrevo.box.sdk.server.aidl.ICommCallBack;
import com.syrevo.box.sdk.server.aidl.ILoginCallBack;
import com.syrevo.box.sdk.server.aidl.IPayCallBack;
import com.syrevo.box.sdk.server.aidl.IRecordCallBack;
import com.syrevo.box.sdk.server.aidl.LoginServiceAIDL;
import com.syrevo.box.sdk.server.aidl.PayServiceAIDL;
import com.syrevo.box.sdk.server.aidl.RecordServiceAIDL;
import com.syrevo.boxclient.aidl.CoreServiceAIDL;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BoxApps {
    static final String TAG = "BoxApps";
    public static final String PACKAGE = "com.syrevo.box.sdk.server";

    /** The pay service answers unpaid unless a test's own call sets this. */
    public boolean paid = false;
    public final CommService comm = new CommService();
    public final RecordService record = new RecordService();

    public static BoxApps install(Application app) {
        BoxApps apps = new BoxApps();
        PackageInfo server = new PackageInfo();
        server.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(server);
        bind(app, PACKAGE + ".LoginService", apps.new LoginService());
        bind(app, PACKAGE + ".PayService", apps.new PayService());
        bind(app, PACKAGE + ".CommService", apps.comm);
        bind(app, PACKAGE + ".RecordService", apps.record);
        bind(app, "com.syrevo.boxclient.service.CoreService", new CoreService());
        return apps;
    }

    public static void bind(Application app, String action, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action), new ComponentName(PACKAGE, action), binder);
    }

    /** Answers status 0 with a code made from what it was given. */
    class LoginService extends LoginServiceAIDL.Stub {
        @Override
        public void loginIn(String appId, long time, String checkKey, ILoginCallBack cb) throws RemoteException {
            String code = UUID.nameUUIDFromBytes((appId + "|" + time + "|" + checkKey).getBytes()).toString();
            cb.result(0, code, "ok");
        }
    }

    class PayService extends PayServiceAIDL.Stub {
        @Override
        public void pay(String payInfo, boolean standAlone, IPayCallBack cb) throws RemoteException {
            Log.i(TAG, "pay " + payInfo);
            cb.result(paid ? 0 : 1, paid ? "paid" : "unpaid");
        }
    }

    /** Keeps each app's callback; push() sends a payment notice through them. */
    public static class CommService extends CommServiceAIDL.Stub {
        private final Map<String, ICommCallBack> callbacks = new HashMap<>();

        @Override
        public void register(String appId, ICommCallBack cb) {
            callbacks.put(appId, cb);
        }

        @Override
        public void unRegister(String appId) {
            callbacks.remove(appId);
        }

        public void push(int code, String body) throws RemoteException {
            for (ICommCallBack cb : callbacks.values()) {
                Log.i(TAG, "payPush answered " + cb.payPush(code, body));
            }
        }
    }

    /** Keeps each app's callback; recognize() sends a voice result through them. */
    public static class RecordService extends RecordServiceAIDL.Stub {
        private final Map<String, IRecordCallBack> callbacks = new HashMap<>();

        @Override
        public void register(String appId, IRecordCallBack cb) {
            callbacks.put(appId, cb);
        }

        @Override
        public void unRegister(String appId) {
            callbacks.remove(appId);
        }

        @Override
        public void handleComplete(String body) {
            Log.i(TAG, "handleComplete " + body);
        }

        public void recognize(String token, String msg) throws RemoteException {
            for (IRecordCallBack cb : callbacks.values()) {
                cb.recordSuccess(token, msg);
            }
        }
    }

    static class CoreService extends CoreServiceAIDL.Stub {
        @Override
        public void saveLog(String appId, String type, String value) {
            Log.i(TAG, "saveLog " + appId + " " + type + " " + value);
        }
    }
}
