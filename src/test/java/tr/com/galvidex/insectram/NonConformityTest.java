/*
 * Drives the non-conformity screens under Robolectric, starting from the main screen. After each
 * step it checks what the local database holds and what the sync put on the test server. fill
 * types a definition and a fixed quoted suggestion into the add/update form and presses save.
 * ownPending reads back the reports that are still waiting for upload. onServer looks a report up
 * on the server by its exact definition. Every test signs in first, so the companies, branches and
 * work orders it asserts against come from that sign-in.
 */
package tr.com.galvidex.insectram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import tr.com.galvidex.insectram.Activity.MainActivity;
import tr.com.galvidex.insectram.Activity.NonConfirmityAddUpdateActivity;
import tr.com.galvidex.insectram.Activity.NonConformityListActivity;
import tr.com.galvidex.insectram.Activity.WorkorderLoginActivity;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.model.Branch;
import tr.com.galvidex.insectram.model.InsectReport;

/** Jobs 7 (pending list), 8 (add and edit), 9 (received list and close) and 17 (permissions). */
public class NonConformityTest extends Harness {

    /**
     * Returns the form it was given so callers can chain isFinishing() or keep using it. Whether
     * the save was accepted shows up only in the form finishing or in a toast. The suggestion is
     * always the same text with double quotes, which the first test later reads back from the
     * server.
     */
    private static NonConfirmityAddUpdateActivity fill(NonConfirmityAddUpdateActivity form, String definition) {
        ((EditText) form.findViewById(R.id.editText_non_confirmity_definition)).setText(definition);
        ((EditText) form.findViewById(R.id.editText_non_confirmity_suggestion)).setText("Clean it \"today\"");
        tap(form, R.id.button_non_confirmity_save);
        return form;
    }

    private List<InsectReport> ownPending() {
        // Builds a new DatabaseHelper on each call, so every check sees the database as it is at
        // that moment. The tests treat the result as the reports the sync has not yet uploaded,
        // which is why it must be empty once a sync finishes.
        return new DatabaseHelper(context).getNonConfirmities(true, false);
    }

    /**
     * Scans every non-conformity the server holds and returns the one whose definition matches
     * exactly, or null when there is none. A second match fails the test at once. For example, if
     * two sync taps had each posted the crack report, the assertNull would trip on the second
     * copy.
     */
    private JSONObject onServer(String definition) throws Exception {
        JSONArray all = server.conformities();
        JSONObject found = null;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("definition").equals(definition)) {
                assertNull("two copies of " + definition, found);
                found = all.getJSONObject(i);
            }
        }
        return found;
    }

    /**
     * Adds two reports, edits one through the unsynced-count dialog, then presses sync twice in a
     * row. The server must end with one copy of each report, with the edited text and the chosen
     * branch.
     */
    @Test
    public void addTwoThenEditOneFromThePendingListAndTwoSyncTapsUploadEachOnce() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                waitForStart(typeAndSignIn("admin", "admin123"))).setup();
        MainActivity main = screen.get();

        tap(main, R.id.button_main_non_confirmity);
        NonConfirmityAddUpdateActivity form = follow(main, NonConfirmityAddUpdateActivity.class);
        Spinner companies = (Spinner) form.findViewById(R.id.spinner_non_confirmity_company);
        // Position 1 is the second company in the spinner. The branch spinner is read only after
        // an idle, so the effects of the company selection have run and the branch shown is Pier
        // Office.
        companies.setSelection(1);
        idle(100);
        Spinner branches = (Spinner) form.findViewById(R.id.spinner_non_confirmity_branch);
        assertEquals("Pier Office", ((Branch) branches.getSelectedItem()).getName());
        // A finishing form means the report was accepted. The definition contains a double quote,
        // which is checked again on the server.
        assertTrue(fill(form, "Crack 2\" wide under the oven").isFinishing());

        tap(main, R.id.button_main_non_confirmity);
        // The second form is saved without touching its spinners. Yet the edit below shows Pier
        // Office for it, and the server later gets branch 200, so the form's starting branch is
        // the one this report keeps.
        assertTrue(fill(follow(main, NonConfirmityAddUpdateActivity.class), "Broken window screen").isFinishing());
        assertEquals(2, ownPending().size());

        // The pause/resume cycle runs before the badge is read, so the main screen's resume path
        // has had a chance to refresh the unsynced count.
        screen.pause().resume();
        assertEquals("2", ((TextView) main.findViewById(R.id.textView_not_synced_confirmityes_size)).getText().toString());
        main.findViewById(R.id.main_not_synced_conf_layout).performClick();
        // The click opens an AlertDialog whose view is a ListView of the pending reports. The
        // index search below assumes this list has the same order as ownPending().
        ListView dates = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        List<InsectReport> listed = ownPending();
        assertEquals(2, dates.getCount());
        // Finds the row of the report to edit by its definition in the database order.
        int pending = -1;
        for (int i = 0; i < listed.size(); i++) {
            if (listed.get(i).getDefinition().equals("Broken window screen")) pending = i;
        }
        // Clicking a row opens the same add/update form, filled with the stored definition and
        // branch.
        shadowOf(dates).performItemClick(pending);
        NonConfirmityAddUpdateActivity edit = follow(main, NonConfirmityAddUpdateActivity.class);
        assertEquals("Broken window screen", ((EditText) edit.findViewById(R.id.editText_non_confirmity_definition)).getText().toString());
        assertEquals("Pier Office", ((Branch) ((Spinner) edit.findViewById(R.id.spinner_non_confirmity_branch)).getSelectedItem()).getName());
        // Saving the edit replaces the stored report instead of adding one: the count stays at
        // two, and the old definition never reaches the server.
        fill(edit, "Torn window screen");
        assertEquals(2, ownPending().size());

        // a quick second tap is refused while the first sync runs
        main.findViewById(R.id.button_main_sync).performClick();
        // The first press uses performClick directly and this one goes through tap. If the second
        // press had started another upload, onServer would find two copies of a definition and
        // fail.
        tap(main, R.id.button_main_sync);
        // The pending list empties when the upload is done. The test then also waits for the
        // summary dialog, whose message includes the work-order step, before it reads the server.
        waitFor(() -> ownPending().isEmpty());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && latestDialogMessage().contains("Work orders"));
        // Both reports were filed under Pier Office, and both arrive with branchid 200. The
        // suggestion comes back with its quotes intact.
        assertEquals(200, onServer("Crack 2\" wide under the oven").getInt("branchid"));
        assertEquals("Clean it \"today\"", onServer("Crack 2\" wide under the oven").getString("suggestion"));
        assertEquals(200, onServer("Torn window screen").getInt("branchid"));
        // The pre-edit text must be absent, which shows the edit replaced the report instead of
        // both versions being sent.
        assertNull(onServer("Broken window screen"));
        String summary = latestDialogMessage();
        // The summary dialog lists each sync step with its result, and the non-conformity step
        // must read OK.
        assertTrue(summary, summary.contains("Non-conformities...OK"));
    }

    @Test
    public void aReportWithoutADefinitionIsNotSaved() {
        MainActivity main = signIn("admin", "admin123");
        tap(main, R.id.button_main_non_confirmity);
        // A definition that is only a space is rejected like an empty one. The missing-information
        // toast shows, the form stays open and nothing is stored.
        NonConfirmityAddUpdateActivity form = fill(follow(main, NonConfirmityAddUpdateActivity.class), " ");

        assertEquals(context.getString(R.string.error_missing_information), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(ownPending().isEmpty());
    }

    /**
     * A report started from a work order takes that order's branch and locks the branch spinner.
     * The photo button asks for the camera permission first. A denial offers the app settings, a
     * later grant opens the camera, and the returned bitmap is saved with the report.
     */
    @Test
    public void aReportFromAWorkOrderKeepsItsBranchAndTakesAPhotoOnceTheCameraIsAllowed() {
        MainActivity main = signIn("tech", "tech123");
        ((ListView) main.findViewById(R.id.list_view_jobs)).performItemClick(null, 1, 0);
        // Row 1 of the technician's job list is the order at Besiktas Branch, whose id 101 is
        // checked on the saved report at the end.
        WorkorderLoginActivity visit = follow(main, WorkorderLoginActivity.class);
        tap(visit, R.id.button_non_confr_job_login);
        NonConfirmityAddUpdateActivity form = follow(visit, NonConfirmityAddUpdateActivity.class);
        Spinner branches = (Spinner) form.findViewById(R.id.spinner_non_confirmity_branch);
        assertEquals("Besiktas Branch", ((Branch) branches.getSelectedItem()).getName());
        // The branch spinner is disabled, so the branch cannot be changed from this form.
        assertFalse(branches.isEnabled());

        tap(form, R.id.button_non_confirmity_photo);
        // The photo tap asks for CAMERA before any camera intent starts. The activities queued so
        // far are then cleared, so the next started activity read below comes from the permission
        // result.
        assertEquals(Manifest.permission.CAMERA, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(form).clearNextStartedActivities();
        // The permission result is delivered by calling the callback directly with request code 1
        // and a denial.
        form.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The prompt is the support-library AlertDialog, which is not an android.app.AlertDialog,
        // so it is fetched through ShadowDialog.getLatestDialog and cast.
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.permission_go_to_settings),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The positive button must start the application-details settings screen.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());

        // A later grant with the same request code starts an image-capture intent directly.
        form.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result is faked with an 8x8 bitmap under the "data" extra, the key
        // ACTION_IMAGE_CAPTURE uses for its thumbnail, so the report saved next must carry a
        // picture.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, photo);

        fill(form, "Pallets against the wall");
        InsectReport saved = ownPending().get(0);
        // The saved branch id is the work order's branch, 101.
        assertEquals(101, (int) saved.getBranchId());
        assertNotNull(saved.getPicture());
    }

    /**
     * Closes a received report from a work order's branch list, then syncs. The server must hold
     * the close with its status, follow-up date and note.
     */
    @Test
    public void theBranchListClosesOneAndTheSyncSendsTheClose() throws Exception {
        MainActivity main = signIn("tech", "tech123");
        tap(main, R.id.button_main_old_non_confirmities);
        NonConformityListActivity all = follow(main, NonConformityListActivity.class);
        // Opened from the main screen, the list holds two reports. Opened from a single work order
        // below, it is narrowed to that order's branch and holds one.
        assertEquals(2, ((ListView) all.findViewById(R.id.listView_non_conformities)).getAdapter().getCount());

        ((ListView) main.findViewById(R.id.list_view_jobs)).performItemClick(null, 0, 0);
        WorkorderLoginActivity visit = follow(main, WorkorderLoginActivity.class);
        tap(visit, R.id.button_old_non_confr_job_login);
        NonConformityListActivity list = follow(visit, NonConformityListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.listView_non_conformities);
        assertEquals(1, rows.getAdapter().getCount());
        // The row view is built straight from the adapter, so its description can be read without
        // laying out the ListView.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Open drain near the cold storage", ((TextView) row.findViewById(R.id.textView_desctription)).getText().toString());

        // Clicking the row opens a close dialog with a note, a follow-up choice and a follow-up
        // date. The note contains quotes and the date is day/month/year.
        shadowOf(rows).performItemClick(0);
        AlertDialog close = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(close).getView();
        ((EditText) form.findViewById(R.id.editText_close_note)).setText("Drain \"cover\" fitted");
        ((RadioButton) form.findViewById(R.id.radioButton_follow_up)).setChecked(true);
        ((EditText) form.findViewById(R.id.editText_follow_up_date)).setText("28/12/2026");
        // Confirming closes the report on the device, so it leaves this branch's list at once,
        // before any sync.
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, rows.getAdapter().getCount());

        tap(main, R.id.button_main_sync);
        // The sync is taken as finished once countNonConfirmities(false) reaches zero and the
        // summary dialog with the work-order step has appeared.
        waitFor(() -> new DatabaseHelper(context).countNonConfirmities(false) == 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && latestDialogMessage().contains("Work orders"));
        // the non-conformities are fetched only after the close is answered, so the sync succeeds
        String summary = latestDialogMessage();
        assertTrue(summary, summary.contains("Non-conformities...OK"));
        // On the server the closed report has status 3 and carries the follow-up date and the note
        // exactly as typed.
        JSONObject closed = onServer("Open drain near the cold storage");
        assertEquals(3, closed.getInt("status"));
        assertEquals("28/12/2026", closed.getString("followupdate"));
        assertEquals("Drain \"cover\" fitted", closed.getString("comment"));
    }
}
