package com.syrevo.box.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import com.belrolia.sdk.UnityUpdaterActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrevo.box.sdk.server.BoxApps;
import com.syrevo.box.sdk.server.aidl.ILoginCallBack;
import com.syrevo.box.sdk.server.aidl.IPayCallBack;
import com.syrevo.box.sdk.server.aidl.LoginServiceAIDL;
import com.syrevo.box.sdk.server.aidl.PayServiceAIDL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Unity's messages through UnitySdkUtil to the box's apps and back. */
@RunWith(RobolectricTestRunner.class)
public class UnitySdkUtilTest {

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before each test.
        Robolectric.buildActivity(UnityUpdaterActivity.class).setup();
        UnitySdkUtil.regUnityMsgHD("GameRoot");
    }

    /** Runs the main looper until Unity has got {@code count} messages; returns the last one. */
    static JsonObject awaitUnity(int count) throws InterruptedException {
        // 250 tries of 20 ms give answers about five seconds before the test fails.
        for (int i = 0; i < 250; i++) {
            List<ShadowLog.LogItem> got = ShadowLog.getLogsForTag("Unity");
            if (got.size() >= count) {
                String msg = got.get(count - 1).msg;
                // Keeps what lies between the first '(' and the last character, so
                // GameRoot.msg({"type":1}) yields {"type":1}.
                return JsonParser.parseString(msg.substring(msg.indexOf('(') + 1, msg.length() - 1)).getAsJsonObject();
            }
            Thread.sleep(20);
            // Idling runs whatever has been posted to the main looper, so answers queued there can
            // reach UnityPlayer.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("Unity got " + ShadowLog.getLogsForTag("Unity").size() + " messages");
    }

    static JsonObject body(JsonObject msg) {
        return JsonParser.parseString(msg.get("body").getAsString()).getAsJsonObject();
    }

    static boolean boxLogged(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BoxApps")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void sendMsgReachesOnlyARegisteredReceiver() {
        assertTrue(UnitySdkUtil.sendMsg("hello"));
        assertEquals("GameRoot.msg(hello)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        UnitySdkUtil.unRegUnityMsgHD();
        // Once the receiver is unregistered, sendMsg answers false and logs nothing, which the
        // count of 1 below confirms.
        assertFalse(UnitySdkUtil.sendMsg("lost"));
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void nullMessagesAnswerFalse() {
        assertFalse(UnitySdkUtil.unityMsg(null));
        // The text "null" is turned away just as a Java null is.
        assertFalse(UnitySdkUtil.unityMsg("null"));
    }

    @Test
    public void loginAnswersWithTheServersCode() throws Exception {
        BoxApps.install(RuntimeEnvironment.getApplication());
        assertTrue(UnitySdkUtil.unityMsg("{\"type\":1,\"body\":\"{\\\"time\\\":1700000000,\\\"checkkey\\\":\\\"k1\\\"}\"}"));
        JsonObject msg = awaitUnity(1);
        assertEquals(1, msg.get("type").getAsInt());
        assertEquals(0, body(msg).get("status").getAsInt());
        assertEquals(36, body(msg).get("authorizationCode").getAsString().length());
    }

    @Test
    public void loginAndPayWithoutTheServerAppAnswerMinusOne() throws Exception {
        // Without BoxApps.install the server package is not installed.
        UnitySdkUtil.unityMsg("{\"type\":1,\"body\":\"{\\\"time\\\":1,\\\"checkkey\\\":\\\"k\\\"}\"}");
        JsonObject login = awaitUnity(1);
        UnitySdkUtil.unityMsg("{\"type\":2,\"body\":\"{\\\"billno\\\":\\\"b1\\\"}\"}");
        JsonObject pay = awaitUnity(2);
        assertEquals(-1, body(login).get("status").getAsInt());
        assertEquals("服务不存在", body(login).get("message").getAsString());
        assertEquals(2, pay.get("type").getAsInt());
        assertEquals(-1, body(pay).get("status").getAsInt());
    }

    @Test
    public void loginAndPayAnswerMinusOneWhenTheServiceDies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BoxApps.install(app);
        // services that never answer
        BoxApps.bind(app, BoxApps.PACKAGE + ".LoginService", new LoginServiceAIDL.Stub() {
            public void loginIn(String appId, long time, String checkKey, ILoginCallBack cb) { }
        });
        BoxApps.bind(app, BoxApps.PACKAGE + ".PayService", new PayServiceAIDL.Stub() {
            public void pay(String payInfo, boolean standAlone, IPayCallBack cb) { }
        });
        UnitySdkUtil.unityMsg("{\"type\":1,\"body\":\"{\\\"time\\\":1,\\\"checkkey\\\":\\\"k\\\"}\"}");
        UnitySdkUtil.unityMsg("{\"type\":2,\"body\":\"{\\\"billno\\\":\\\"b2\\\"}\"}");
        // Waits up to about five seconds for both bindings, since disconnecting before they exist
        // would reach no connection.
        for (int i = 0; i < 250 && shadowOf(app).getBoundServiceConnections().size() < 2; i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        // the box server app's process dies
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            // onServiceDisconnected is what Android calls when the process hosting a bound service
            // dies.
            connection.onServiceDisconnected(new ComponentName(BoxApps.PACKAGE, "died"));
        }
        assertEquals(-1, body(awaitUnity(1)).get("status").getAsInt());
        assertEquals(-1, body(awaitUnity(2)).get("status").getAsInt());
    }

    @Test
    public void payAddsTheAppIdAndAnswersUnpaid() throws Exception {
        BoxApps.install(RuntimeEnvironment.getApplication());
        assertTrue(UnitySdkUtil.unityMsg("{\"type\":2,\"body\":\"{\\\"billno\\\":\\\"b7\\\",\\\"payamt\\\":6.0}\"}"));
        JsonObject msg = awaitUnity(1);
        assertEquals(2, msg.get("type").getAsInt());
        assertEquals(1, body(msg).get("status").getAsInt());
        assertEquals("unpaid", body(msg).get("message").getAsString());
        // The SDK passes the body on with appid added after the fields Unity sent.
        assertTrue(boxLogged("pay {\"billno\":\"b7\",\"payamt\":6.0,\"appid\":\"sample_app_id\"}"));
    }

    @Test
    public void payNoticesReachUnityUntilUnregistered() throws Exception {
        BoxApps apps = BoxApps.install(RuntimeEnvironment.getApplication());
        UnitySdkUtil.unityMsg("{\"type\":4}");
        // Idling runs anything that type 4 queued on the main looper before the push, which
        // reaches only registered callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        apps.comm.push(0, "{\"rstate\":1,\"data\":[{\"billno\":\"b9\",\"amt\":6.0,\"extra\":1}]}");
        JsonObject msg = awaitUnity(1);
        assertEquals(11, msg.get("type").getAsInt());
        assertEquals("b9", body(msg).getAsJsonArray("data").get(0).getAsJsonObject().get("billno").getAsString());
        // Only some fields of each notice are passed on; extra is dropped.
        assertFalse(body(msg).getAsJsonArray("data").get(0).getAsJsonObject().has("extra"));
        UnitySdkUtil.unityMsg("{\"type\":5}");
        apps.comm.push(0, "{\"rstate\":2}");
        // After type 5 unregisters, the second push reaches no one and the count stays 1.
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void gameStartAndExitAreLogged() {
        BoxApps.install(RuntimeEnvironment.getApplication());
        UnitySdkUtil.unityMsg("{\"type\":6}");
        UnitySdkUtil.unityMsg("{\"type\":7}");
        assertTrue(boxLogged("saveLog sample_app_id 1 1"));
        assertTrue(boxLogged("saveLog sample_app_id 5 null"));
    }

    @Test
    public void voiceResultsReachUnityAndCompletionReachesTheService() throws Exception {
        BoxApps apps = BoxApps.install(RuntimeEnvironment.getApplication());
        UnitySdkUtil.unityMsg("{\"type\":8}");
        shadowOf(Looper.getMainLooper()).idle();
        apps.record.recognize("t1", "jump");
        JsonObject msg = awaitUnity(1);
        assertEquals(10, msg.get("type").getAsInt());
        // A voice result reaches Unity as type 10 with a JSON array of the token, then the text.
        assertEquals("[\"t1\",\"jump\"]", msg.get("body").getAsString());
        UnitySdkUtil.unityMsg("{\"type\":10,\"body\":\"t1\"}");
        // Type 10 from Unity carries the token back, and the service's handleComplete receives it.
        assertTrue(boxLogged("handleComplete t1"));
        UnitySdkUtil.unityMsg("{\"type\":9}");
        apps.record.recognize("t2", "run");
        // After type 9 the second result reaches no one.
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }
}
