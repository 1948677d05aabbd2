/*
 * Walks a technician through a work-order visit. It opens an order from the main list and starts
 * it with the branch QR code or a can't-scan comment. It scans monitors and enters their data,
 * marks monitors that can't be read, pauses, closes with a service report or skips it, and syncs
 * the result to the test server. QR codes are drawn with ZXing and shown to StillCamera, so
 * QrScanActivity decodes a real image, and returnTo hands each child's result back to its caller.
 * startWithQr builds on openOrder, choose and scan to reach TestActivity for order 1, and the
 * tests assert on the local database and the server's stored work order.
 */
package tr.com.galvidex.insectram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.StillCamera;
import tr.com.galvidex.insectram.Activity.CantScanBarcodeActivity;
import tr.com.galvidex.insectram.Activity.MainActivity;
import tr.com.galvidex.insectram.Activity.MonitorDataActivity;
import tr.com.galvidex.insectram.Activity.QrScanActivity;
import tr.com.galvidex.insectram.Activity.ServiceReportActivity;
import tr.com.galvidex.insectram.Activity.TestActivity;
import tr.com.galvidex.insectram.Activity.WorkorderLoginActivity;
import tr.com.galvidex.insectram.barcode.BarcodeReader;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.model.Monitor;
import tr.com.galvidex.insectram.model.MonitorData;
import tr.com.galvidex.insectram.model.WorkOrder;

/** Jobs 10 to 15: a work-order visit from the main screen's list to the uploaded result. */
public class VisitTest extends Harness {

    /**
     * Draws text as a 200x200 QR bitmap. Each BitMatrix module that is set becomes opaque black
     * 0xFF000000 and the rest opaque white. Pixels are stored row by row, so (x, y) sits at
     * y*200+x; for example x=3, y=2 lands at index 403.
     */
    private static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Picks an item of the list dialog shown last. */
    private static void choose(int position) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        // The idle lets the click's effects, such as a started activity or a new dialog, run
        // before the caller checks them.
        idle(100);
    }

    /**
     * Robolectric does not pass a finished child's result to its caller by itself. This asserts
     * that the child finished, then delivers its result code and intent to the caller's
     * onActivityResult.
     */
    private static void returnTo(Activity caller, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(100);
    }

    /** The camera is shown the code; QrScanActivity and its reader hand it back to the caller. */
    private static void scan(Activity caller, String code) throws Exception {
        // The code is put on the camera before the scanner opens, so the reader can decode it
        // right away. The longer idle gives it time to decode and finish the scanner.
        StillCamera.show(qr(code));
        QrScanActivity scanner = follow(caller, QrScanActivity.class);
        idle(300);
        returnTo(caller, scanner);
    }

    /**
     * The position is the row in the main screen's job list. Row 0 is order 1 at Kadikoy Branch.
     */
    private WorkorderLoginActivity openOrder(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.list_view_jobs)).performItemClick(null, position, 0);
        return follow(main, WorkorderLoginActivity.class);
    }

    /**
     * Option 0 of the start dialog is the QR scan. Code 100 matches order 1's branch, so the order
     * starts and TestActivity opens.
     */
    private TestActivity startWithQr(MainActivity main) throws Exception {
        WorkorderLoginActivity visit = openOrder(main, 0);
        tap(visit, R.id.button_job_start);
        choose(0);
        scan(visit, "100");
        return follow(visit, TestActivity.class);
    }

    /**
     * Builds a fresh row view from the adapter, so its current state can be read or clicked
     * without a layout pass.
     */
    private View monitorRow(TestActivity test, int position) {
        ListView monitors = (ListView) test.findViewById(R.id.listView_tests);
        return monitors.getAdapter().getView(position, null, monitors);
    }

    /** Picks a can't-read option for a monitor: 0 lost, 1 broken, 2 unreachable, 3 a new barcode. */
    private void cantRead(TestActivity test, int position, int option) {
        // The can't-read button sits on the adapter-built row, and its click shows the list dialog
        // that choose answers.
        monitorRow(test, position).findViewById(R.id.button_monitor_cant_read_qr).performClick();
        choose(option);
    }

    /**
     * Code 101 is refused with a mismatch toast and the order stays at status 0. Code 100 starts
     * TestActivity, sets status 1 and records a non-empty start time.
     */
    @Test
    public void startWithTheBranchQrCodeOnlyWhenItMatches() throws Exception {
        MainActivity main = signIn("tech", "tech123");
        WorkorderLoginActivity visit = openOrder(main, 0);
        assertEquals("Kadikoy Branch", ((TextView) visit.findViewById(R.id.textView_job_login_branch_name)).getText().toString());

        tap(visit, R.id.button_job_start);
        choose(0);
        scan(visit, "101");
        assertEquals(context.getString(R.string.error_qr_code_didnt_match), ShadowToast.getTextOfLatestToast());
        assertFalse(visit.isFinishing());
        assertEquals(0, new DatabaseHelper(context).getWorkOrder(1).getStatus());

        tap(visit, R.id.button_job_start);
        choose(0);
        scan(visit, "100");
        assertEquals(TestActivity.class.getName(), shadowOf(visit).getNextStartedActivity().getComponent().getClassName());
        WorkOrder order = new DatabaseHelper(context).getWorkOrder(1);
        assertEquals(1, order.getStatus());
        assertNotNull(order.getStartTime());
        assertFalse(order.getStartTime().isEmpty());
    }

    /**
     * The comment has a minimum length: the four characters of "gate" are refused. The longer
     * comment, quotes included, is stored on the order and uploaded unchanged.
     */
    @Test
    public void startWithACantScanCommentOfFiveCharactersOrMoreThatTheSyncUploads() throws Exception {
        MainActivity main = signIn("tech", "tech123");
        WorkorderLoginActivity visit = openOrder(main, 0);
        tap(visit, R.id.button_job_start);
        // Option 2 of the start dialog is the can't-scan path, which opens the comment screen with
        // the login-barcode header.
        choose(2);
        CantScanBarcodeActivity comment = follow(visit, CantScanBarcodeActivity.class);
        assertEquals(context.getString(R.string.text_cant_scan_login_barcode),
                ((TextView) comment.findViewById(R.id.textView_cant_scan_header)).getText().toString());

        type(comment, R.id.editText_commen_cant_scan_qrornfc, "gate");
        comment.findViewById(R.id.button_cant_scan_barcode_activity).performClick();
        assertEquals(context.getString(R.string.error_incorrect_comment), ShadowToast.getTextOfLatestToast());
        assertFalse(comment.isFinishing());

        type(comment, R.id.editText_commen_cant_scan_qrornfc, "QR label \"A\" is torn");
        comment.findViewById(R.id.button_cant_scan_barcode_activity).performClick();
        returnTo(visit, comment);

        assertEquals(TestActivity.class.getName(), shadowOf(visit).getNextStartedActivity().getComponent().getClassName());
        WorkOrder order = new DatabaseHelper(context).getWorkOrder(1);
        assertEquals(1, order.getStatus());
        assertEquals("QR label \"A\" is torn", order.getCantScanComment());

        tap(main, R.id.button_main_sync);
        // The sync counts as done once no work order is left unsynced.
        waitFor(() -> new DatabaseHelper(context).countUnsyncedWorkOrders() == 0);
        assertEquals("QR label \"A\" is torn", server.workOrder(1).getString("cant_scan_comment"));
    }

    @Test
    public void backOnTheScannerCancelsAndAFinishedOrderSaysSo() {
        MainActivity main = signIn("tech", "tech123");
        WorkorderLoginActivity visit = openOrder(main, 0);
        tap(visit, R.id.button_job_start);
        choose(0);
        QrScanActivity scanner = follow(visit, QrScanActivity.class);
        View flash = scanner.findViewById(R.id.button_scan_qr_camera_flash);
        BarcodeReader reader = (BarcodeReader) scanner.getSupportFragmentManager().findFragmentById(R.id.barcode_fragment);
        flash.performClick();
        assertTrue(reader.isFlashOn());
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getBackground()).getCreatedFromResId());
        flash.performClick();
        assertFalse(reader.isFlashOn());
        scanner.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        returnTo(visit, scanner);
        assertEquals(context.getString(R.string.text_canceled), ShadowToast.getTextOfLatestToast());

        DatabaseHelper database = new DatabaseHelper(context);
        WorkOrder order = database.getWorkOrder(1);
        // Status 3 marks the order finished. Starting it then only shows a toast and starts
        // nothing.
        order.setStatus(3);
        database.updateWorkOrder(order, false);
        visit = openOrder(main, 0);
        tap(visit, R.id.button_job_start);
        assertEquals(context.getString(R.string.text_job_already_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(visit).getNextStartedActivity());
    }

    @Test
    public void scanningAMonitorOpensItsDataAndSavesTheValues() throws Exception {
        MainActivity main = signIn("tech", "tech123");
        TestActivity test = startWithQr(main);

        tap(test, R.id.button_test_scan_qr);
        // A code that matches no monitor of the order gets the same mismatch toast as a wrong
        // branch code.
        scan(test, "MON-9999");
        assertEquals(context.getString(R.string.error_qr_code_didnt_match), ShadowToast.getTextOfLatestToast());

        tap(test, R.id.button_test_scan_qr);
        // MON-0011 opens the data screen of the first monitor in the list, titled Monitor 1. Its
        // values are read back with getMonitorDatas(11, 1).
        scan(test, "MON-0011");
        MonitorDataActivity data = follow(test, MonitorDataActivity.class);
        assertEquals("Monitor 1", ((TextView) data.findViewById(R.id.textView_monitor_data_action_bar_text)).getText().toString());
        // The idle lets the RecyclerView lay out its rows, so getChildAt returns them.
        idle(100);
        RecyclerView inputs = (RecyclerView) data.findViewById(R.id.listView_monitor_datas);
        ((EditText) inputs.getChildAt(0).findViewById(R.id.editText_monitor_data_input)).setText("3");
        ((RadioButton) inputs.getChildAt(1).findViewById(R.id.radioButton_monitor_data_input)).setChecked(true);
        // Row 0 takes a number and row 1 a radio choice. After finish they are stored as 3 and 1,
        // the checked radio being saved as 1.
        data.findViewById(R.id.button_monitor_data_finish).performClick();
        returnTo(test, data);

        DatabaseHelper database = new DatabaseHelper(context);
        // A check date marks the monitor as done. Its row then shows the completed box checked and
        // hides the can't-read button.
        assertTrue(database.getWorkOrderMonitor(11, 1).hasCheckDate());
        java.util.List<MonitorData> values = database.getMonitorDatas(11, 1);
        assertEquals(3, values.get(0).getValue());
        assertEquals(1, values.get(1).getValue());
        assertTrue(((android.widget.CheckBox) monitorRow(test, 0).findViewById(R.id.checkBox_test_complated)).isChecked());
        assertEquals(View.INVISIBLE, monitorRow(test, 0).findViewById(R.id.button_monitor_cant_read_qr).getVisibility());

        // opened again, the stored choice stays selected when its row is bound again
        tap(test, R.id.button_test_scan_qr);
        scan(test, "MON-0011");
        data = follow(test, MonitorDataActivity.class);
        idle(100);
        ((RecyclerView) data.findViewById(R.id.listView_monitor_datas)).getAdapter().notifyDataSetChanged();
        idle(100);
        // Finish is pressed after the forced rebind without touching any input, so a rebind that
        // cleared the radio would store something other than 1.
        data.findViewById(R.id.button_monitor_data_finish).performClick();
        returnTo(test, data);
        assertEquals(1, database.getMonitorDatas(11, 1).get(1).getValue());

        // Pause leaves the visit. The sync then uploads the monitor data in the order it was
        // entered.
        tap(test, R.id.button_job_pause);
        tap(main, R.id.button_main_sync);
        waitFor(() -> new DatabaseHelper(context).countUnsyncedWorkOrders() == 0);
        JSONArray uploaded = server.workOrder(1).getJSONArray("workordermonitors").getJSONObject(0).getJSONArray("monitorData");
        assertEquals(3, uploaded.getJSONObject(0).getInt("value"));
        assertEquals(1, uploaded.getJSONObject(1).getInt("value"));
    }

    @Test
    public void cantReadCausesSetTheStatusAndANewBarcodeOpensTheDataScreen() throws Exception {
        MainActivity main = signIn("tech", "tech123");
        TestActivity test = startWithQr(main);

        // Option 1 on row 0 marks the monitor broken: status 2 with a check date set.
        cantRead(test, 0, 1);
        Monitor broken = new DatabaseHelper(context).getWorkOrderMonitor(11, 1);
        assertEquals(2, broken.getStatus());
        assertTrue(broken.hasCheckDate());

        // Option 3 asks for a new barcode. The scanned value is stored on monitor 12's record and
        // its data screen opens.
        cantRead(test, 1, 3);
        scan(test, "NEW-0012");
        MonitorDataActivity data = follow(test, MonitorDataActivity.class);
        assertEquals("NEW-0012", new DatabaseHelper(context).getWorkOrderMonitor(12, 1).getNewBarcodeValue());
        data.findViewById(R.id.button_monitor_data_finish).performClick();
        returnTo(test, data);
        assertTrue(new DatabaseHelper(context).getWorkOrderMonitor(12, 1).hasCheckDate());
    }

    @Test
    public void pauseThenCloseWithAServiceReportCompletesTheOrderAndTheSyncUploadsIt() throws Exception {
        MainActivity main = signIn("tech", "tech123");
        TestActivity test = startWithQr(main);
        // Pause finishes TestActivity and sets the order to status 4.
        tap(test, R.id.button_job_pause);
        assertTrue(test.isFinishing());
        assertEquals(4, new DatabaseHelper(context).getWorkOrder(1).getStatus());

        // A paused order opens at once.
        WorkorderLoginActivity visit = openOrder(main, 0);
        tap(visit, R.id.button_job_start);
        test = follow(visit, TestActivity.class);
        // Both monitors are marked unreachable with option 2. The summary shown with the service
        // report must then mention unreachable monitors.
        cantRead(test, 0, 2);
        cantRead(test, 1, 2);

        tap(test, R.id.button_job_close);
        ServiceReportActivity report = follow(test, ServiceReportActivity.class);
        String summary = latestDialogMessage();
        assertTrue(summary, summary.contains("1, " + context.getString(R.string.text_monitors_are_unreachable)));

        // Save checks the fields in turn: signer name, then service details, then signatures. Each
        // missing one shows its own toast and leaves the form open.
        tap(report, R.id.button_save_customer_report);
        assertEquals(context.getString(R.string.error_name_is_blank), ShadowToast.getTextOfLatestToast());
        type(report, R.id.editText_service_report_signer_name, "Mehmet \"Memo\" Kaya");
        tap(report, R.id.button_save_customer_report);
        assertEquals(context.getString(R.string.error_service_details_blank), ShadowToast.getTextOfLatestToast());
        type(report, R.id.editText_service_details, "Applied \"InsectAway\" gel behind the oven");
        type(report, R.id.editText_risk_comment, "Gap under door \"B\"");
        tap(report, R.id.button_save_customer_report);
        assertEquals(context.getString(R.string.error_signature_blank), ShadowToast.getTextOfLatestToast());

        tap(report, R.id.button_add_applied_insecticide);
        AlertDialog medicines = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(medicines).getView();
        Spinner tradeNames = (Spinner) form.findViewById(R.id.spinner_tradeName);
        // The trade-name order is not assumed: InsectAway is picked at whichever of the first two
        // positions holds it.
        int insectAway = "InsectAway".equals(tradeNames.getAdapter().getItem(0)) ? 0 : 1;
        tradeNames.setSelection(insectAway);
        idle(100);
        ((EditText) form.findViewById(R.id.editText_amount_applied)).setText("50");
        medicines.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);

        // Each pad gets a short stroke from (5,5) to (40,30), so it is not blank. The uploaded
        // technician signature is then longer than 20 characters.
        for (int button : new int[]{R.id.button_tecch_signature, R.id.button_client_signature}) {
            tap(report, button);
            AlertDialog pad = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            View signature = shadowOf(pad).getView();
            long now = SystemClock.uptimeMillis();
            signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 30, 0));
            pad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(100);
        }
        tap(report, R.id.button_save_customer_report);
        returnTo(test, report);

        assertTrue(test.isFinishing());
        // Status 3 is the completed order. After the sync, the main list holding one order is the
        // sign that the upload ended.
        assertEquals(3, new DatabaseHelper(context).getWorkOrder(1).getStatus());

        tap(main, R.id.button_main_sync);
        waitFor(() -> ((ListView) main.findViewById(R.id.list_view_jobs)).getAdapter().getCount() == 1);
        JSONObject uploaded = server.workOrder(1);
        assertEquals(3, uploaded.getInt("status"));
        JSONObject serviceReport = uploaded.getJSONObject("customer_service_report");
        assertEquals("Mehmet \"Memo\" Kaya", serviceReport.getString("signer_name"));
        assertEquals("Applied \"InsectAway\" gel behind the oven", serviceReport.getString("servicedetails"));
        assertEquals("Gap under door \"B\"", serviceReport.getString("riskreview"));
        assertTrue(serviceReport.getString("technician_signature").length() > 20);
        JSONObject applied = serviceReport.getJSONArray("applied_insecticides").getJSONObject(0);
        assertEquals("InsectAway", applied.getString("tradeName"));
        assertEquals("50", applied.getString("amountApplied"));
        assertEquals(3, uploaded.getJSONArray("workordermonitors").getJSONObject(0).getInt("monitorStatus"));
        assertTrue(uploaded.getJSONArray("workordermonitors").getJSONObject(1).getLong("checkdate") > 0);
    }

    /**
     * Skipping the report asks for a comment, which is stored in the service report JSON under
     * skip_service_report_comment.
     */
    @Test
    public void skippingTheServiceReportTakesAComment() throws Exception {
        MainActivity main = signIn("tech", "tech123");
        TestActivity test = startWithQr(main);
        tap(test, R.id.button_job_close);
        ServiceReportActivity report = follow(test, ServiceReportActivity.class);

        tap(report, R.id.button_skip_service_report);
        CantScanBarcodeActivity comment = follow(report, CantScanBarcodeActivity.class);
        assertEquals(context.getString(R.string.text_write_skip_report_comment),
                ((TextView) comment.findViewById(R.id.textView_cant_scan_header)).getText().toString());
        type(comment, R.id.editText_commen_cant_scan_qrornfc, "Client \"Lezzet\" was not present");
        comment.findViewById(R.id.button_cant_scan_barcode_activity).performClick();
        // Results go back innermost first: the comment to the report, then the report to the test
        // screen.
        returnTo(report, comment);
        returnTo(test, report);

        WorkOrder order = new DatabaseHelper(context).getWorkOrder(1);
        // The monitors are not checked, so the order stays open with monitors missing.
        assertEquals(4, order.getStatus());
        assertEquals("Client \"Lezzet\" was not present",
                new JSONObject(order.getServiceReport().toString()).getString("skip_service_report_comment"));
    }
}
