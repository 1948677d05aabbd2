package tr.com.galvidex.insectram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.android.volley.RequestQueue;

import server.InsectramServer;
import tr.com.galvidex.insectram.Activity.LoginActivity;
import tr.com.galvidex.insectram.Activity.MainActivity;
import tr.com.galvidex.insectram.network.RequestQueueManager;

/**
 * Starts the stand-in API server for each test, points the app at it and drives the app's
 * screens the way the host does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    protected InsectramServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. Each test gets fresh data from the seed file.
        server = new InsectramServer(Paths.get("stubs/seed.json"), 0);
        // Both URLs point to the server, so a test that turns on develop mode reaches it too.
        System.setProperty("insectram.url", server.getAddress());
        System.setProperty("insectram.developUrl", server.getAddress());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // The app's request queue is a process-wide singleton: stop it, so no answer of this test
        // reaches the next one, which gets a queue of its own.
        RequestQueue queue = RequestQueueManager.getInstance(context).getRequestQueue();
        // This filter matches every request.
        queue.cancelAll(request -> true);
        queue.stop();
        // The field name must match RequestQueueManager's static. Clearing it makes getInstance
        // build a new queue.
        ReflectionHelpers.setStaticField(RequestQueueManager.class, "instance", null);
        server.stop();
        // This removes the handler the app installed, so it does not outlive the test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the main looper for the given time, so click animations end. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the server answers on its threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Posted main-thread work, such as delivered responses, runs here. The sleep lets the
            // server threads progress in between.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the alert dialog shown last. */
    protected static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static Intent waitForStart(Activity activity) {
        // Sign-in answers asynchronously, so the start only appears later.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent; peek did not.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks a view of a BaseActivity and lets its click animation end. */
    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // 500 ms covers the short click animation.
        idle(500);
    }

    /** Opens the activity that the caller started last, from the intent it sent. */
    protected static <T extends Activity> T follow(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static LoginActivity typeAndSignIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    protected static MainActivity signIn(String user, String password) {
        Intent next = waitForStart(typeAndSignIn(user, password));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return open(MainActivity.class, next);
    }

    /** The same account signs in on another device, which makes this device's auth stale. */
    protected void signInElsewhere(String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getAddress()
                + "/api/login/?u=" + user + "&p=" + password + "&deviceid=other-device&lang=en").openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
