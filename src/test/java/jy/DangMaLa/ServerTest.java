package jy.DangMaLa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jy.DangMaLa.stub.ApiStubServer;

/** Runs each test against a fresh API server stand-in that the app is pointed at. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected ApiStubServer mServer;

    @Before
    public void startServer() {
        mServer = ApiStubServer.start(0);
        System.setProperty("api.server", mServer.getUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("api.server");
        mServer.stop();
    }

    /**
     * Runs the main looper until the condition holds (the app's answers arrive on it); the clock
     * moves on with it, so that layout frames and delayed posts run as on a device.
     */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one command to the server as the app does and returns its answer object. */
    protected JSONObject command(String name, String... keyValues) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        JSONArray commands = new JSONArray().put(new JSONObject().put("commond", name).put("params", params));
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getUrl() + "/NewApi").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("data=" + URLEncoder.encode(commands.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(answer).getJSONArray("result").getJSONObject(0);
        }
    }
}
