package com.iot.tn;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.iot.tn.app.user.UserManager;
import com.squareup.picasso.PicassoProvider;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stub.RestServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The host's part for the tests: the REST stand-in on the port of api_base_url, and waiting while
 * the main looper runs.
 */
public class TestHost {
    static RestServer rest;
    static Process broker;
    private static int phoneCounter = 0;

    /**
     * Does what Android does at start and Robolectric leaves out (creating the manifest's content
     * provider), and starts the stand-ins once.
     */
    static void startHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.iot.tn.com.squareup.picasso");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
        if (rest == null) {
            int mqttPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                mqttPort = socket.getLocalPort();
            }
            broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(mqttPort)).redirectErrorStream(true)
                    .redirectOutput(new File("target/mosquitto.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
            String url = app.getString(R.string.api_base_url);
            int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1"));
            rest = new RestServer(port, "127.0.0.1:" + mqttPort).start();
        }
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    static String newPhone() {
        return "09" + (System.nanoTime() % 100000000L) + (phoneCounter++);
    }

    /** Logs in through the app's UserManager; true when the server accepts. */
    static boolean login(String phone, String password) throws Exception {
        boolean[] done = {false, false};
        new UserManager(RuntimeEnvironment.getApplication()).setOnFinishChangeData((m, s) -> {
            done[0] = true;
            done[1] = s;
        }).login(phone, password);
        waitUntil(() -> done[0]);
        return done[1];
    }

    /** Registers the phone through the app's UserManager, which stores the login. */
    static void register(String phone, String password) throws Exception {
        boolean[] done = {false, false};
        new UserManager(RuntimeEnvironment.getApplication()).setOnFinishChangeData((m, s) -> {
            done[0] = true;
            done[1] = s;
        }).register(phone, password);
        waitUntil(() -> done[0]);
        assertTrue(done[1]);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
    }

    /** The activity that the given one started last, set up. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
