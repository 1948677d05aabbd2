/*
 * Robolectric tests of the main screen, signed in against the server that Harness starts. They
 * check what a technician and an admin see, syncing unsynced work orders and own reports, logging
 * out, and how a server outage, a stale device sign-in and an uncaught exception are handled. Each
 * test sets up state through the app's own screens, preferences and database. It then runs the
 * main looper until the server's answers arrive before checking views, dialogs, toasts and the
 * data the server recorded.
 */
package tr.com.galvidex.insectram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tr.com.galvidex.insectram.Activity.LoginActivity;
import tr.com.galvidex.insectram.Activity.MainActivity;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.database.PreferencesHelper;
import tr.com.galvidex.insectram.model.InsectReport;
import tr.com.galvidex.insectram.model.WorkOrder;

/** Jobs 4 (main screen), 5 (sync), 6 (exit) and 16 (sync errors and crashes go to the server). */
public class MainScreenTest extends Harness {

    /**
     * Reads a TextView under any root, such as a list row built by the adapter.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Looks the view up from the window's decor view.
     */
    private static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    @Test
    public void technicianSeesTheirWorkOrders() {
        MainActivity main = signIn("tech", "tech123");

        assertEquals("Ali Yilmaz", text(main, R.id.textView_user_nameSurn));
        assertEquals("Galvidex Hygiene", text(main, R.id.textView_user_company));
        // For this account, the add button for own reports is hidden, and with work orders present
        // so are the empty text and the unsynced block.
        assertEquals(View.GONE, main.findViewById(R.id.button_main_non_confirmity).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textView_main_nothing_to_show).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_not_synced_workorders_layout).getVisibility());

        ListView jobs = (ListView) main.findViewById(R.id.list_view_jobs);
        assertEquals(2, jobs.getAdapter().getCount());
        View first = jobs.getAdapter().getView(0, null, jobs);
        assertEquals("Lezzet Foods", text(first, R.id.text_view_job_cust_name));
        assertEquals("Not started", text(first, R.id.text_view_job_status));
        View second = jobs.getAdapter().getView(1, null, jobs);
        assertEquals("Paused", text(second, R.id.text_view_job_status));
        ImageView icon = (ImageView) second.findViewById(R.id.image_view_job_status);
        // The status icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.job_paused, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void adminSeesAdminAndTheAddButtonAndDevelopModeShowsRed() {
        // Develop mode is switched on before sign-in, and the test expects the user name to be
        // drawn in red.
        new PreferencesHelper(context).toggleDevelopMode();
        MainActivity main = signIn("admin", "admin123");

        assertEquals("Admin", text(main, R.id.textView_user_company));
        assertEquals(Color.RED, ((TextView) main.findViewById(R.id.textView_user_nameSurn)).getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_main_non_confirmity).getVisibility());
        // The empty-list text is expected to show for this account.
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_main_nothing_to_show).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a device does
    public void syncUploadsUnsyncedOrdersAndDeactivatesTheOnesTheServerDropped() throws Exception {
        // Waits only until login starts the main screen, so the database can be changed before the
        // main screen first reads it.
        Intent next = waitForStart(typeAndSignIn("tech", "tech123"));
        DatabaseHelper database = new DatabaseHelper(context);
        WorkOrder order = database.getWorkOrder(1);
        // Order 1 is changed locally, which the main screen is expected to count as one unsynced
        // order.
        order.setStatus(3);
        order.setFinishTime("2026-12-14 11:00:00");
        database.updateWorkOrder(order, false);
        InsectReport own = new InsectReport();
        own.setDefinition("Open drain");
        own.setBranchId(100);
        // Same epoch seconds plus one character form that the add screen writes.
        own.setDate("1797065780Z");
        database.insertNonConfirmity(own, true);

        MainActivity main = open(MainActivity.class, next);
        assertEquals("1", text(main, R.id.textView_not_synced_workorder_size));
        // at the default 320 dp width, both counts are drawn beside their labels
        idle(100);
        assertTrue(main.findViewById(R.id.textView_not_synced_workorder_size).getWidth() > 0);
        assertTrue(main.findViewById(R.id.textView_not_synced_confirmityes_size).getWidth() > 0);

        tap(main, R.id.button_main_sync);
        // The result dialog marks the end of the sync, so the checks below see its final state.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The server holds the uploaded status and finish time; it no longer sends order 1, so
        // only order 2 stays in the local list and on screen.
        assertEquals(3, server.workOrder(1).getInt("status"));
        assertEquals("2026-12-14 11:00:00", server.workOrder(1).getString("finish_time"));
        assertEquals(1, database.getWorkOrders(false).size());
        assertEquals(2, database.getWorkOrders(false).get(0).getId());
        assertEquals(1, ((ListView) main.findViewById(R.id.list_view_jobs)).getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.main_not_synced_workorders_layout).getVisibility());
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("Work orders...OK"));
        // A sync without errors leaves sync enabled, unlike the outage test below.
        assertTrue(new PreferencesHelper(context).isSyncEnabled());

        // the server sends the order again: it is listed again
        server.workOrder(1).put("status", 1);
        // Clearing the last dialog lets the next wait see only the second sync's dialog.
        ShadowAlertDialog.reset();
        tap(main, R.id.button_main_sync);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(2, database.getWorkOrders(false).size());
    }

    @Test
    public void exitLogsOut() {
        MainActivity main = signIn("tech", "tech123");

        tap(main, R.id.button_main_exit);

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(context.getString(R.string.text_logged_out), ShadowToast.getTextOfLatestToast());
        // Logging out removes the stored user.
        assertEquals(null, new DatabaseHelper(context).getUser());
    }

    @Test
    public void withTheServerDownSyncEndsWithTheWorkOrderErrorAndExitSyncsBeforeItLogsOut() {
        MainActivity main = signIn("tech", "tech123");
        // With the server stopped, every request fails.
        server.stop();

        tap(main, R.id.button_main_sync);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("Work orders...Error"));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar_main_sync).getVisibility());
        // A failed sync leaves sync disabled.
        assertFalse(new PreferencesHelper(context).isSyncEnabled());

        ShadowAlertDialog.reset();
        tap(main, R.id.button_main_exit);
        // The first exit tap is expected to sync first, show the wait toast and start nothing; the
        // second tap, after that sync's dialog, logs out.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.text_please_vait_sync)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        tap(main, R.id.button_main_exit);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, new DatabaseHelper(context).getUser());
    }

    /** Hands an exception to the handler that the app installed; its process exit is refused. */
    private static void crash() {
        // The default handler the app installed; Harness clears it after each test.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Allows every permission but throws on exit, so the handler's process exit comes back as
        // a SecurityException instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("Crash \"A\""));
            // Reached only if the handler returns without exiting.
            fail("the handler ends the process");
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so later code runs without it.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void anUncaughtExceptionIsSavedInTheAppsFolderPostedAndRestartsAtTheLogin() throws Exception {
        MainActivity main = signIn("tech", "tech123");
        File files = context.getFilesDir();

        // a report that can't be saved is posted all the same
        assertTrue(files.delete() && files.createNewFile());
        crash();
        waitFor(() -> server.errors().size() == 1);

        // With a real folder back, the report is written there as one file naming the exception
        // and is posted as the second error.
        assertTrue(files.delete() && files.mkdir());
        crash();
        assertEquals(1, files.list().length);
        assertTrue(new String(Files.readAllBytes(files.listFiles()[0].toPath()), "UTF-8").contains("IllegalStateException"));
        waitFor(() -> server.errors().size() == 2);
        assertTrue(server.errors().get(1), server.errors().get(1).contains("IllegalStateException"));
        // The crash handler also starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInElsewhereSyncReportsItsErrorsAndEndsOnceThenExitLogsOut() throws Exception {
        MainActivity main = signIn("tech", "tech123");
        // Makes this device's sign-in stale before the sync.
        signInElsewhere("tech", "tech123");

        tap(main, R.id.button_main_sync);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Both the device-id error and the wait toast are expected to appear.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.error_device_id)));
        assertTrue(ShadowToast.showedToast(context.getString(R.string.text_please_vait_sync)));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar_main_sync).getVisibility());
        // the three fetches that got "logout" report their error once each, and no sync follows
        waitFor(() -> server.errors().size() == 3);
        // Waits one more second to show that no further error report arrives after the three.
        long later = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(3, server.errors().size());
        String report = server.errors().get(0);
        // The first report carries its cause and the server's logout answer.
        assertTrue(report, report.contains("error_cause") && report.contains("logout"));

        // A single exit tap now logs out, without the wait seen in the outage test.
        tap(main, R.id.button_main_exit);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, new DatabaseHelper(context).getUser());
    }
}
