package tr.com.galvidex.insectram.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;

import java.text.DateFormatSymbols;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.model.WorkOrder;
import tr.com.galvidex.insectram.util.TimeUtils;

public class WorkorderLoginActivity extends BaseActivity implements DialogInterface.OnClickListener {
    private WorkOrder workorder;

    @Override
    protected void onViewClicked(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.button_job_start:
                if(workorder.getStatus() == 3) {
                    Toast.makeText(getBaseContext(), R.string.text_job_already_finished, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Status 4 is what TestActivity writes when tests or the service report are
                // incomplete, so such a job resumes without another check.
                if (workorder.getStatus() == 4) {
                    startTest();
                    break;
                }

                showSecurityOptions();

                break;

            case R.id.button_non_confr_job_login:
                intent = new Intent(this, NonConfirmityAddUpdateActivity.class);
                intent.putExtra("BranchID", workorder.getBranchId());
                intent.putExtra("LockBranchSpinner", true);
                startActivity(intent);
                break;

            case R.id.button_old_non_confr_job_login:
                intent = new Intent(this, NonConformityListActivity.class);
                intent.putExtra("EXTRA_BRANCH_NAME", workorder.getBranchName());
                startActivity(intent);
                break;
        }
    }

    /*
     * Get ActivityResults from child activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result stops here for both request codes.
        if (resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.text_canceled, Toast.LENGTH_SHORT).show();
            return;
        }

        switch (requestCode) {
            case 10:
                Barcode barcode = data.getParcelableExtra("Barcode");

                if (resultCode != RESULT_OK)
                    return;

                // The scan must exactly equal the branch id text; a mismatch keeps the user on
                // this screen.
                if (workorder.getBranchIdText().equals(barcode.rawValue))
                    startTest();
                else
                    Toast.makeText(this, R.string.error_qr_code_didnt_match, Toast.LENGTH_SHORT).show();
                break;
            case 20:
                if (resultCode != RESULT_OK)
                    return;

                try {
                    String message = data.getStringExtra("Comment");

                    // The comment is set on this in-memory work order; startTest writes the work
                    // order to the database only in its status 0 branch.
                    workorder.setCantScanComment(message);

                    startTest();
                } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, R.string.error_invalid_barcode, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /*
     * Werkorder login activitesindeyiz
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // get saved instances

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_job_login);

        int workorderId = -1;

        // Saved state takes precedence over the intent, so a recreated screen keeps its work
        // order; -1 means no id was found.
        if (savedInstanceState != null)
            workorderId = savedInstanceState.getInt("Workorder_ID");
        else {
            Intent data = getIntent();
            workorderId = data.getIntExtra("Workorder_ID", -1);
        }

        if (workorderId == -1) {
            Log.e("WorkorderLoginActivity", "Error with getting workorder ID from Main Activity");

            finish();

            return;
        }

        // Get workorder data from DB by workorder ID
        DatabaseHelper database = new DatabaseHelper(this);
        workorder = database.getWorkOrder(workorderId);

        if (workorder == null) {
            Log.e("WorkorderLoginActivity", "Error with getting workorder from DB");

            finish();

            return;
        }

        // if workorder data not empty show workorder details
        showWorkorderDetails();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Workorder_ID", workorder.getId());
    }

    /*
     * Show wokorder details
     */
    private void showWorkorderDetails() {
        findViewById(R.id.button_non_confr_job_login).setOnClickListener(this);
        findViewById(R.id.button_old_non_confr_job_login).setOnClickListener(this);
        findViewById(R.id.button_job_start).setOnClickListener(this);

        TextView workorderTitle = findViewById(R.id.textView_job_cust_name);
        workorderTitle.setText(workorder.getClientName());

        try {
            // Expects a date of the form year-month-day. A month part of 03 gives index 3 - 1 = 2,
            // the third month name from DateFormatSymbols for the default locale, while the day is
            // shown as given. Any parse or index error only logs and leaves the date views as they
            // were.
            String[] dateArray = workorder.getDate().split("-");
            String month = dateArray[1];
            String day = dateArray[2];

            // Convert month
            DateFormatSymbols dfs = new DateFormatSymbols();
            String[] months = dfs.getMonths();

            ((TextView) findViewById(R.id.textView_job_date_day)).setText(day);
            ((TextView) findViewById(R.id.textView_job_date_month)).setText(months[Integer.parseInt(month) - 1]);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("WorkorderLoginActivity", "Error while parse date data : " + e.getMessage());
        }

        TextView workorderComment = findViewById(R.id.textView_job_comment);
        workorderComment.setText(workorder.getTodo());

        TextView workorderBranchName = findViewById(R.id.textView_job_login_branch_name);
        workorderBranchName.setText(workorder.getBranchName());
    }

    /*
     * Show Security Options
     */
    private void showSecurityOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.text_job_oprion_message);
        // This activity is the dialog's listener, so the chosen index arrives in
        // onClick(DialogInterface, int).
        builder.setItems(R.array.security_options, this);
        builder.show();
    }

    /*
     * Start Test
     */
    private void startTest() {
        // If first login save login date and set workorder status
        if (workorder.getStatus() == 0) {
            // Only a first visit (status 0) gets a start time and status 1 and is saved; a resumed
            // job keeps its earlier start time.
            workorder.setStartTime(TimeUtils.currentTime());
            workorder.setStatus(1);

            DatabaseHelper database = new DatabaseHelper(this);
            database.updateWorkOrder(workorder, false);
        }

        Intent intent = new Intent(WorkorderLoginActivity.this, TestActivity.class);
        // TestActivity reads this same key in onCreate.
        intent.putExtra("TestActivityWorkorderID", workorder.getId());

        startActivity(intent);
        // finish removes this screen, so leaving TestActivity goes back to the screen that came
        // before it.
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent;

        // Index 0 scans the branch QR code (request 10), 1 shows the not-supported notice, and 2
        // opens CantScanBarcodeActivity with Activity extra 1 (request 20). Any other index does
        // nothing.
        switch (which) {
            case 0:
                intent = new Intent(WorkorderLoginActivity.this, QrScanActivity.class);
                startActivityForResult(intent, 10);
                break;

            case 1:
                MainActivity.showNotSupported(this);
                break;

            case 2:
                intent = new Intent(WorkorderLoginActivity.this, CantScanBarcodeActivity.class);
                intent.putExtra("Activity", 1);
                startActivityForResult(intent, 20);
                break;
        }
    }
}
