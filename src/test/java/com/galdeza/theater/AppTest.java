package com.galdeza.theater;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galdeza.theater.util.UserSession;
import com.lzy.okgo.request.BaseRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import server.TheaterServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one stand-in server for the whole run, which the app's ApiConfig is
 * pointed at before any app class reads it, and helpers to drive screens that wait on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Started once per JVM in the static block, so all test classes share this server and its
     * state.
     */
    protected static final TheaterServer server;

    static {
        try {
            server = new TheaterServer(0, 0);
            server.start();
        } catch (Exception e) {
            // Rethrowing here fails the class's initialization, so every test in a subclass fails,
            // not just one.
            throw new IllegalStateException(e);
        }
        System.setProperty("theater.server", server.baseUrl());
    }

    /** Each test gets its own EventBus, as a fresh process would: no subscriber of an earlier test stays. */
    @Before
    public void freshEventBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        // EventBus.getDefault() builds a new instance when this static field is null.
        field.set(null, null);
    }

    /** Lets the requests a test leaves running end here, so no reply lands in the next test. */
    @After
    public void drainRequests() {
        waitFor(() -> {
            // Checked before idling and again after, because callbacks run by the idle may start
            // further requests.
            boolean done = requests().runningCallsCount() + requests().queuedCallsCount() == 0;
            ShadowLooper.idleMainLooper();
            return done && requests().runningCallsCount() + requests().queuedCallsCount() == 0;
        });
    }

    /** The dispatcher of the one HTTP client the app's requests go through. */
    protected static Dispatcher requests() {
        try {
            Field client = BaseRequest.class.getDeclaredField("client");
            client.setAccessible(true);
            // Read with a null target: the client is a static field, so every BaseRequest shares
            // this dispatcher.
            return ((OkHttpClient) client.get(null)).dispatcher();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the server as the app would, from the test thread; params are name, value pairs. */
    protected static String call(String path, String... params) {
        FormBody.Builder form = new FormBody.Builder();
        // Params must come in pairs; an odd count throws on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        try {
            // A separate OkHttpClient, so these calls never show up in requests() and
            // drainRequests does not wait on them.
            return new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).post(form.build()).build())
                    .execute().body().string();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs a phone user in through the server's login routes and keeps the session as LoginActivity does. */
    protected static String logIn(String mobile) {
        String user = "/20/api/mwlive/user/";
        call(user + "mobile_send_code.do");
        // Must follow mobile_send_code.do, since lastCaptcha() is read only after that call.
        call(user + "mobile_send.do", "mobile", mobile, "timestamp", "0", "verifyCode", server.lastCaptcha());
        JsonObject login = JsonParser.parseString(call(user + "mobile_login.do", "mobile", mobile,
                "sm_code", server.smsCode(mobile), "login_type", "0", "login_platform", "1")).getAsJsonObject();
        // Stores the reply's "data" object as JSON text.
        UserSession.saveLoginInfo(login.get("data").toString());
        return UserSession.getUserId();
    }

    /** Runs the main looper until the condition holds; network replies arrive on other threads. */
    protected static void waitFor(Callable<Boolean> condition) {
        // 10 s deadline with 20 ms sleeps gives about 500 polls before fail().
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idled before each check so replies posted to the main thread are handled before
                // the condition is read.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        fail("condition not met in 10 s");
    }

    protected static void waitForToast(final String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Starts the activity the given one started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent means nothing was started since the last call.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
