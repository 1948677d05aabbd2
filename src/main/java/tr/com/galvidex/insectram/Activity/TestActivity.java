/*
 * Runs the on-site check of one work order's monitors. onCreate loads the work order and its
 * monitors from DatabaseHelper, using the id from the intent or from the saved state, lists them
 * with MonitorAdapter and wires the buttons. Scanning a monitor's QR code (request 30) or
 * replacing its barcode (request 40) opens MonitorDataActivity (request 50), whose OK result
 * reloads the monitors; a monitor can also be given a cause from a dialog. Back, pause and close
 * all end in completeWorkorder, which stamps the finish time, sets status 3 or 4, saves and
 * finishes. Close first requires a service report, obtained through request 60.
 */
package tr.com.galvidex.insectram.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.adapter.MonitorAdapter;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.database.PreferencesHelper;
import tr.com.galvidex.insectram.model.Monitor;
import tr.com.galvidex.insectram.model.ServiceReport;
import tr.com.galvidex.insectram.model.WorkOrder;
import tr.com.galvidex.insectram.util.TimeUtils;

public class TestActivity extends BaseActivity implements MonitorAdapter.MonitorClickListener {
    private WorkOrder       workorder;
    private MonitorAdapter  adapter;
    /**
     * The monitor currently being worked on, picked by scan or by click. It is read by
     * openMonitorData and by the request 40 result, and restored in onCreate from the saved
     * MonitorID.
     */
    private Monitor monitor = null;

    @Override
    public void onBackPressed() {
        // Back never simply pops the screen: it always ends the work order through
        // completeWorkorder, with status 3 or 4.
        completeWorkorder();
    }

    /*
     * Determine which UI Element was clicked
     */
    @Override
    protected void onViewClicked(View view) {
        Intent intent;

        // Request codes started here (30 for the monitor scan, 60 for the service report inside
        // requestFinish) select the matching branches in onActivityResult.
        switch (view.getId()) {
            case R.id.button_test_scan_qr:
                intent = new Intent(TestActivity.this, QrScanActivity.class);
                startActivityForResult(intent, 30);
                break;

            case R.id.button_job_close:
                requestFinish();
                break;

            case R.id.button_job_pause:
                completeWorkorder();
                break;

            case R.id.button_job_non_confirmity_for_customer:
                intent = new Intent(TestActivity.this, NonConfirmityAddUpdateActivity.class);
                intent.putExtra("BranchID", workorder.getBranchId());
                intent.putExtra("LockBranchSpinner", true);
                startActivity(intent);
                break;

            case R.id.button_job_old_non_confirmity_for_customer:
                intent = new Intent(TestActivity.this, NonConformityListActivity.class);
                intent.putExtra("EXTRA_BRANCH_NAME", workorder.getBranchName());
                startActivity(intent);
                break;
        }
    }

    /*
     * Ask why the monitor's QR code can't be scanned
     */
    @Override
    public void onMonitorClicked(Monitor monitor) {
        // Stored in the field so that the dialog callback and the request 40 result can reach the
        // same monitor.
        this.monitor = monitor;

        // Dialog with the list of causes
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.text_please_select_cause);
        builder.setItems(R.array.cant_scan_monitor_qr_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 3 starts a scan for a new barcode under request 40. Any other index i is
                // stored as status i + 1 (index 0 gives status 1), together with a check date, so
                // checkAllTestsDone counts the monitor as done.
                if (which != 3) {
                    TestActivity.this.monitor.setStatus(which + 1);
                    TestActivity.this.monitor.setCheckDate(TimeUtils.getCurrentTime());

                    // Update the workorder monitor in database
                    new DatabaseHelper(getBaseContext()).updateWorkOrderMonitor(TestActivity.this.monitor, true);

                    // Redraws the list. If this was the last monitor without a check date,
                    // checkAllTestsDone also hides the scan and pause buttons.
                    adapter.notifyDataSetChanged();
                    checkAllTestsDone();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.text_scan_new_barcode, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(getApplicationContext(), QrScanActivity.class);
                    startActivityForResult(intent, 40);
                }
            }
        });
        builder.show();
    }

    /*
     * Find Monitor by barcode
     */
    private boolean findMonitorByBarcode(Barcode barcode) {
        // Compares the scanned raw value with each monitor's barcode value using equals, and the
        // first match becomes the current monitor. On no match, or on a NumberFormatException, a
        // toast explains the problem and false is returned.
        try {
            // Find barcode on workorder monitors and get monitor if found barcode
            for (Monitor monitor : workorder.getMonitors()) {
                if (monitor.getBarcodeValue().equals(barcode.rawValue)) {
                    this.monitor = monitor;
                    return true;
                }
            }

            Toast.makeText(this, R.string.error_qr_code_didnt_match, Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException ex) {
            Log.e("TestActivity", "MONITOR NO HATALI" + ex.getMessage());
            Toast.makeText(this, R.string.error_invalid_barcode, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    private void bindButtons() {
        findViewById(R.id.button_job_close).setOnClickListener(this);
        findViewById(R.id.button_job_pause).setOnClickListener(this);
        findViewById(R.id.button_job_non_confirmity_for_customer).setOnClickListener(this);
        findViewById(R.id.button_job_old_non_confirmity_for_customer).setOnClickListener(this);

        Button button = findViewById(R.id.button_test_scan_qr);
        // The scan button is enabled only when the list has at least one monitor, so this must run
        // after showTests has created the adapter.
        button.setEnabled(adapter.getCount() != 0);
        button.setOnClickListener(this);
    }

    /*
     * Reload Monitors from database
     */
    private void reloadMonitors() {
        // Replaces the work order's monitor list with a fresh read from the database, used after
        // MonitorDataActivity returns OK.
        DatabaseHelper database = new DatabaseHelper(this);
        List<Monitor> monitors = database.getWorkOrderMonitors(workorder.getId());

        workorder.setMonitors(monitors);
        adapter.notifyDataSetChanged();
    }

    /*
     * Complate Workorder
     */
    private void completeWorkorder() {
        workorder.setFinishTime(TimeUtils.currentTime());
        // Status is 3 only when every monitor has a check date and a service report is attached;
        // otherwise it is 4. WorkorderLoginActivity reopens a status 4 job directly, without the
        // security options.
        workorder.setStatus((checkAllTestsDone() && workorder.getServiceReport()!=null) ? // if all tests are done than complete the workorder
                3 :
                4);

        // Saved before finish, so the status and finish time are persisted even though the
        // activity closes right after.
        saveWorkorder();

        finish();
    }

    /*
     * Save Workorder
     */
    private void saveWorkorder() {
        DatabaseHelper database = new DatabaseHelper(this);
        database.updateWorkOrder(workorder, false);
    }

    /*
     * Open Monitor Data for selected monitor
     */
    private void openMonitorData() {
        Intent intent = new Intent(TestActivity.this, MonitorDataActivity.class);

        // MonitorDataActivity receives both ids packed as [work order id, monitor id] under the
        // IntARrray key, and its result returns as request 50.
        int[] ids = new int[2];

        ids[0] = monitor.getWorkOrderId();
        ids[1] = monitor.getId();

        intent.putExtra("IntARrray", ids);
        startActivityForResult(intent, 50);
    }

    /*
     * Check if all tests are done
     */
    private boolean checkAllTestsDone() {
        // Check if there is a monitor without result
        for (Monitor monitor : workorder.getMonitors()) {
            // Any monitor without a check date means tests remain; an empty list counts as all
            // done. As a side effect, when all are done the scan and pause buttons are hidden.
            if (!monitor.hasCheckDate())
                return false;
        }

        findViewById(R.id.button_test_scan_qr).setVisibility(View.GONE);
        findViewById(R.id.button_job_pause).setVisibility(View.GONE);

        return true;
    }

    private void requestFinish() {
        // With a report already attached, the job closes right away. Otherwise
        // ServiceReportActivity opens for this work order, and its OK result attaches the report
        // and completes the job.
        if(workorder.getServiceReport() != null) {
            completeWorkorder();
            return;
        }

        Toast.makeText(TestActivity.this, R.string.text_please_fill_costumer_report, Toast.LENGTH_SHORT).show();


        Intent intent = new Intent(TestActivity.this, ServiceReportActivity.class);
        intent.putExtra("Service_Report_Work_Order_ID", workorder.getId());

        startActivityForResult(intent, 60);
    }

    /*
     *
     * Show all test with dependent monitor
     */
    private void showTests() {
        // onCreate calls this only after the work order and its monitor list have been loaded.
        if (workorder != null) {
            TextView textView = findViewById(R.id.textView_test_cust_title);
            textView.setText(workorder.getClientName());
        }

        ListView listView = findViewById(R.id.listView_tests);

        adapter = new MonitorAdapter(this, workorder.getMonitors(), this);

        listView.setAdapter(adapter);
    }

    /*
     * Get ActivityResults from child activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled child, for any request code, only shows a toast and changes no state.
        if (resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.text_canceled, Toast.LENGTH_SHORT).show();
            return;
        }

        String cantScanMessage;

        // 10 ScanActivity for branch QR code, completes the workorder
        if (requestCode == 10) {
            Barcode barcode = intent.getParcelableExtra("Barcode");

            // The scanned branch QR value must exactly equal the work order's branch id text
            // before the job completes.
            if (workorder.getBranchIdText().equals(barcode.rawValue))
                completeWorkorder();
            else
                Toast.makeText(this, R.string.error_qr_code_didnt_match, Toast.LENGTH_SHORT).show();
        }
        // 20 CantScanActivity comment, completes the workorder
        else if (requestCode == 20) {
            cantScanMessage = intent.getStringExtra("Comment");
            workorder.setCantScanComment(cantScanMessage);
            completeWorkorder();
        }
        // 30 ScanActivity for getting Monitor and open up the MonitorDataActivity
        else if (requestCode == 30) {
            Barcode barcode = intent.getParcelableExtra("Barcode");

            // Only a matching monitor opens MonitorDataActivity; on a miss, findMonitorByBarcode
            // has already shown a toast.
            if (findMonitorByBarcode(barcode))
                openMonitorData();
        }
        // 40 ScanActivity for getting new Barcode and open up the MonitorDataActivity
        else if (requestCode == 40) {
            try {
                Barcode barcode = intent.getParcelableExtra("Barcode");
                // The monitor chosen in the cause dialog keeps its record but takes the newly
                // scanned value. It is written to the database before MonitorDataActivity opens.
                monitor.setNewBarcodeValue(barcode.rawValue);

                // Update monitor barcode
                DatabaseHelper db = new DatabaseHelper(this);
                db.updateWorkOrderMonitor(monitor, false);

                openMonitorData();

            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                Toast.makeText(this, R.string.error_invalid_barcode, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 50) {
            // Only an OK result re-reads the monitors.
            if (resultCode == RESULT_OK)
                reloadMonitors();
        } else if(requestCode == 60) {
            if (resultCode != RESULT_OK)
                return;

            // A null report on an OK result is shown as a save error, and the job stays open.
            ServiceReport report = (ServiceReport) intent.getSerializableExtra("ServiceReport");

            if (report != null) {
                workorder.setServiceReport(report);
                completeWorkorder();
            } else {
                Toast.makeText(this, R.string.error_while_saving_service_report, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /*
     * görünüm aktivite oluşturulduğunda
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);

        // -1 marks a missing id; both the intent extra default and the check below rely on this
        // value.
        int workorderId = -1;

        DatabaseHelper database = new DatabaseHelper(this);

        // bundle is not null get the id and monitor that is selected
// bundle null olmadığında kimliğini ve seçilmiş monitör al
        if (savedInstanceState != null) {
            // On recreation, both ids come from onSaveInstanceState, where a MonitorID of -1 means
            // no monitor was selected.
            workorderId = savedInstanceState.getInt("TestActivityWorkorderID");

            int monitorID = savedInstanceState.getInt("MonitorID");

            if(monitorID != -1)
                monitor = database.getWorkOrderMonitor(monitorID, workorderId);

        } else {
            Intent data = getIntent();
            workorderId = data.getIntExtra("TestActivityWorkorderID", -1);
        }

        if (workorderId == -1) {
            Log.e("TestActivity", "Error with getting workorder ID from Workorder Login Activity or Saved Instance");
            finish();
            return;
        }

        // Monitors are loaded separately and attached. A missing work order or a null monitor list
        // closes the screen.
        workorder = database.getWorkOrder(workorderId);

        if (workorder != null)
            workorder.setMonitors(database.getWorkOrderMonitors(workorderId));

        if (workorder == null || workorder.getMonitors() == null) {
            Log.e("TestActivity", "Error with getting workorder or workorder data from DB");
            finish();
            return;
        }


        // Monitor list with all tests
        showTests();

        // Show buttons for upper and lower part
        bindButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume writes the current work order back, including on return from the child
        // activities.
        saveWorkorder();
    }

    /*
     * Seçilen monitörü işin kimliğini sakla
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the last selected monitor ID and the workorder ID

        super.onSaveInstanceState(savedInstanceState);
        // Uses the same key as the intent extra, so onCreate reads one name on both paths.
        savedInstanceState.putInt("TestActivityWorkorderID", workorder.getId());

        if (monitor != null)
            savedInstanceState.putInt("MonitorID", monitor.getId());
        else
            savedInstanceState.putInt("MonitorID", -1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        PreferencesHelper manager = new PreferencesHelper(this);
        // Clears the PreferencesHelper flag each time this screen starts.
        manager.setFlag(false);
    }
}
