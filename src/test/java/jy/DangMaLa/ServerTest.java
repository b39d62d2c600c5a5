/*
 * Base for Robolectric tests that drive the app against a stub API server, which is started per
 * test and named by the api.server system property. startServer also records every request the
 * app's Volley queue takes and finishes. With these, tests can wait until all answers are in
 * (idleUntilAnswered) and count the commands sent (queued), and stopServer checks their URLs.
 * Further helpers post commands straight to the server, log a user in the way the app stores it,
 * and find started screens, views and their texts.
 */
package jy.DangMaLa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import jy.DangMaLa.stub.ApiStubServer;
import jy.DangMaLa.utils.NetworkRequest;

/** Runs each test against a fresh API server stand-in that the app is pointed at. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * Started anew in each test, so data a test changes on it never reaches the next test.
     */
    protected ApiStubServer mServer;
    /** Every request the app queued, and those of them that are done (answered or cancelled). */
    private final List<Request<?>> mQueued = new CopyOnWriteArrayList<>();
    /**
     * The queue's listener adds to these lists while the test thread iterates them. Copy-on-write
     * lists let both happen without locking.
     */
    private final List<Request<?>> mFinished = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() {
        mServer = ApiStubServer.start(0);
        // Points the app at this test's server. online(false) can later swap the address.
        System.setProperty("api.server", mServer.getUrl());
        // Mirrors the queue's QUEUED and FINISHED events into the two lists. Comparing their sizes
        // is how idleUntilAnswered knows that nothing is pending.
        NetworkRequest.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                mQueued.add(request);
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                mFinished.add(request);
            }
        });
    }

    @After
    public void stopServer() {
        System.clearProperty("api.server");
        mServer.stop();
        // the user's token and password go to the API over https only
        for (Request<?> request : mQueued) {
            // Passes for any https URL and for any URL not ending in /NewApi. So only a plain-http
            // command call fails the test, with its URL as the message.
            assertTrue(request.getUrl(), request.getUrl().startsWith("https://") || !request.getUrl().endsWith("/NewApi"));
        }
    }

    /**
     * Runs the main looper until the condition holds (the app's answers arrive on it); the clock
     * moves on with it, so that layout frames and delayed posts run as on a device.
     */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall-clock time before the loop fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the paused looper's clock 20 ms ahead and runs the tasks now due. The
            // sleep gives the network threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Runs whatever the last answer posted, so the test sees its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until every request the app queued is done. */
    protected void idleUntilAnswered() throws InterruptedException {
        // Equal counts mean every queued request is done. If nothing was queued at all, this
        // returns at once.
        idleUntil(() -> mFinished.size() == mQueued.size());
    }

    /** How many of the requests queued so far send the command. */
    protected int queued(String command) throws Exception {
        int count = 0;
        for (Request<?> request : mQueued) {
            byte[] body = request.getBody(); // none for pictures
            // Bodies are form-encoded, so the quotes around the command appear as %22. For
            // example, "login" matches %22login%22 but not a longer name that merely ends in
            // login.
            count += body != null && new String(body, StandardCharsets.UTF_8).contains("%22" + command + "%22") ? 1 : 0;
        }
        return count;
    }

    /** Points the app at the server, or (false) at a port where nothing answers, as when the network fails. */
    protected void online(boolean online) throws IOException {
        // Binding to port 0 gets a free port. Closing the socket at the end of the try leaves that
        // port with nothing listening, so the app's requests are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("api.server", online ? mServer.getUrl() : "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    /** Sends one command to the server as the app does and returns its answer object. */
    protected JSONObject command(String name, String... keyValues) throws Exception {
        JSONObject params = new JSONObject();
        // keyValues alternate key and value. An odd count throws on the last key, which has no
        // value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // One command in an array, under the keys the server reads: "commond" and "params".
        JSONArray commands = new JSONArray().put(new JSONObject().put("commond", name).put("params", params));
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getUrl() + "/NewApi").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Same body shape as the app's requests: data= followed by the URL-encoded JSON array.
            out.write(("data=" + URLEncoder.encode(commands.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // result holds one answer per command sent, so entry 0 answers the single command.
            return new JSONObject(answer).getJSONArray("result").getJSONObject(0);
        }
    }

    /** Logs the token's user in as LoginActivity keeps it: token, id and info. */
    protected void logIn(String token) throws Exception {
        // The whole data object is stored as the user info, and its id as the user id.
        JSONObject user = command("getUserInfo", "usertoken", token).getJSONObject("data");
        Context context = RuntimeEnvironment.getApplication();
        Config.saveToken(context, token);
        Config.saveUserId(context, user.getInt("id"));
        Config.saveUserInfo(context, user.toString());
    }

    /** The screen the activity started next, which must be of the given class. */
    protected static Intent started(Activity from, Class<?> screen) {
        // Each call takes the next started intent off the queue. If none was started, the intent
        // is null and the call throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The first view of the activity that shows the text, or null. */
    protected static View view(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The platform's text match also counts views whose text only contains the given text, and
        // the first found is the first in tree order.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The text a view shows; of a group, the texts of its visible views, one a line. */
    protected static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        // The loop condition also covers views that are neither TextView nor group: they yield "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            String text = child.getVisibility() == View.VISIBLE ? text(child) : "";
            // A line break goes only between non-empty texts. For example, children "a", hidden
            // "b", "" and "c" give "a\nc".
            sb.append(sb.length() == 0 || text.isEmpty() ? "" : "\n").append(text);
        }
        return sb.toString();
    }
}
