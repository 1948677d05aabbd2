/*
 * Home screen after login: it lists the stored work orders, shows counts of records not yet
 * synced, and drives sync, exit and the non-conformity screens. onCreate fills the header and list
 * once, and onResume, sync completion and OK results from child screens refresh them through
 * updateView. Sync results arrive in onSyncFinished as an array of flags, one for each part, which
 * sets the saved sync-enabled state and fills a summary dialog. The exitRequested flag is shared
 * by the exit button, the device-id logout callback and sync completion to decide when local data
 * is wiped.
 */
package tr.com.galvidex.insectram.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.adapter.JobAdapter;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.model.Firm;
import tr.com.galvidex.insectram.model.InsectReport;
import tr.com.galvidex.insectram.model.User;
import tr.com.galvidex.insectram.model.WorkOrder;
import tr.com.galvidex.insectram.network.NetworkUtils;
import tr.com.galvidex.insectram.util.TimeUtils;

public class MainActivity extends SyncActivity implements AdapterView.OnItemClickListener {

    /**
     * Created in setupJobList only when the database returns a list; updateView needs it set.
     */
    private JobAdapter jobAdapter = null;
    /**
     * Set by the first Exit tap or by a device-id logout; after that, an Exit tap logs out without
     * a message, and sync completion logs out if the activity is finishing.
     */
    private boolean exitRequested = false;
    private View progressBar;

    public static void showNotSupported(Context context){
        Toast.makeText(context, "Not Supported Yet", Toast.LENGTH_SHORT).show();
    }

    /**
     * Wipes all local data before opening the login screen; this activity is not finished here.
     */
    private void logout(boolean showInfo){
        new DatabaseHelper(this).clearData();

        if(showInfo){
            Toast.makeText(this, R.string.text_logged_out, Toast.LENGTH_SHORT).show();
        }

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void setProgressVisible(boolean visible){
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateView(){
        // The company label is filled only while it is still empty, so a value set by setupButtons
        // or an earlier refresh is kept; admins see "Admin", others the first firm's name.
        if(((TextView)findViewById(R.id.textView_user_company)).getText().equals("")) {
            List<Firm> companies = syncManager.getCompanies();
            User user = database.getUser();
            if (user != null && companies != null && companies.size() > 0) {
                String company = user.getType().contains("admin") ? "Admin" : companies.get(0).getName();
                ((TextView) findViewById(R.id.textView_user_company)).setText(company);
            }
        }
        updatePendingCounts();

        // Reloads from the database each time instead of patching the list, so changes saved by
        // child screens show up on return.
        jobAdapter.clear();
        jobAdapter.setItems(database.getWorkOrders(false));
        jobAdapter.notifyDataSetChanged();
        // Shows the empty-list message when there are no work orders.
        findViewById(R.id.textView_main_nothing_to_show).setVisibility(jobAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Must run before any sync callback, because it looks up progressBar, which setProgressVisible
     * uses.
     */
    private void setupButtons(){
        findViewById(R.id.button_main_exit).setOnClickListener(this);
        findViewById(R.id.button_main_non_confirmity).setOnClickListener(this);
        findViewById(R.id.button_main_old_non_confirmities).setOnClickListener(this);
        findViewById(R.id.button_main_sync).setOnClickListener(this);

        updatePendingCounts();

        User user = database.getUser();
        if(user != null){
            // The type check is a substring match, so any type containing "admin" counts as admin.
            boolean isAdmin = user.getType().contains("admin");
            TextView userTextView = findViewById(R.id.textView_user_nameSurn);
            userTextView.setText(user.getNameSurname());
            // A red user name marks develop mode.
            if(syncManager.isDevelopMode()){
                userTextView.setTextColor(Color.RED);
            }
            List<Firm> companies = syncManager.getCompanies();
            if(companies != null && companies.size() > 0){
                String company = isAdmin ? "Admin" : companies.get(0).getName();
                ((TextView)findViewById(R.id.textView_user_company)).setText(company);
            }
            // Only admins get the button that adds a new non-conformity from this screen.
            if(!isAdmin){
                findViewById(R.id.button_main_non_confirmity).setVisibility(View.GONE);
            }
        }

        progressBar = findViewById(R.id.progressBar_main_sync);
    }

    /**
     * Each call replaces the banner's click listener and hides each banner whose count is zero,
     * showing the count otherwise.
     */
    private void updatePendingCounts(){

        final View confirmityLayout = findViewById(R.id.main_not_synced_conf_layout);
        confirmityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNonConformityList();
            }
        });
        View workorderLayout = findViewById(R.id.main_not_synced_workorders_layout);

        // Both counts come fresh from the database on every call.
        long reportCount = database.countNonConfirmities(true);
        long workorderCount = database.countUnsyncedWorkOrders();

        if(reportCount > 0) {
            confirmityLayout.setVisibility(View.VISIBLE);
            ((TextView) confirmityLayout.findViewById(R.id.textView_not_synced_confirmityes_size)).setText(String.valueOf(reportCount));
        }else{
            confirmityLayout.setVisibility(View.GONE);
        }

        if(workorderCount > 0) {
            workorderLayout.setVisibility(View.VISIBLE);
            ((TextView) workorderLayout.findViewById(R.id.textView_not_synced_workorder_size)).setText(String.valueOf(workorderCount));
        }else{
            workorderLayout.setVisibility(View.GONE);
        }
    }

    private void setupJobList(){
        ListView jobList = findViewById(R.id.list_view_jobs);
        List<WorkOrder> jobs = database.getWorkOrders(false);
        if(jobs != null) {
            jobAdapter = new JobAdapter(this, jobs);
            jobList.setOnItemClickListener(this);
            jobList.setAdapter(jobAdapter);
            findViewById(R.id.textView_main_nothing_to_show).setVisibility(jobAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        final SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefreshLayout_main_list);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh starts a sync and clears the swipe spinner at once; progress is
                // shown instead by the progress bar from onSyncStarted.
                sync(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Two-step exit. On the first tap, if the device is offline or sync is marked enabled, it logs
     * out straight away with a message; otherwise it starts a sync and a second tap is needed. A
     * second tap logs out silently.
     */
    private void handleExit(){
        if(exitRequested){
            logout(false);
        }else{
            exitRequested = true;
            // The sync-enabled flag read here is the one saved by onSyncFinished.
            if(!NetworkUtils.isNetworkAvailable(this) || syncManager.isSyncEnabled()){
                logout(true);
            }else{
                Toast.makeText(this, R.string.text_please_vait_sync, Toast.LENGTH_SHORT).show();
                sync(false);
            }
        }
    }

    private void openOldNonConformities(){
        Intent intent = new Intent(this, NonConformityListActivity.class);
        startActivity(intent);
    }

    private void openNonConfirmityAdd(){
        Intent intent = new Intent(getApplicationContext(), NonConfirmityAddUpdateActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onViewClicked(View v) {
        int id = v.getId();
        // Dispatches the four header buttons registered in setupButtons.
        switch (id){
            case R.id.button_main_exit:
                handleExit();
                break;
            case R.id.button_main_non_confirmity:
                openNonConfirmityAdd();
                break;
            case R.id.button_main_old_non_confirmities:
                openOldNonConformities();
                break;
            case R.id.button_main_sync:
                sync(false);
                break;
        }
    }

    @Override
    protected void onSyncError(String info) {
        // no op
    }

    @Override
    protected void onSyncFinished(Boolean... succeeded) {
        setProgressVisible(false);
        updateView();
        // Index 0 is work orders and index 1 is non-conformities, matching the dialog lines below;
        // a null flag gets no toast.
        if(succeeded[0] != null && !succeeded[0]){
            Toast.makeText(this, R.string.error_while_sync_user_data, Toast.LENGTH_SHORT).show();
        }
        if(succeeded[1] != null && !succeeded[1]){
            Toast.makeText(this, R.string.error_while_sync_non_confirmites, Toast.LENGTH_SHORT).show();
        }

        // Sync stays enabled only when both flags are non-null and true: {true, true, ...} saves
        // true, while {true, null, ...} or {false, true, ...} saves false. The flags at index 2
        // and 3 do not affect it.
        boolean success = (succeeded[0] != null && succeeded[1] != null) && (succeeded[0] && succeeded[1]);
        syncManager.saveSyncEnabled(success);

        // After an exit request, a finishing activity logs out instead of showing the result
        // dialog.
        if(exitRequested && isFinishing()){
            logout(true);
        }else{
            String syncResults = getString(R.string.text_sync_status);
            String ok = getString(R.string.text_ok);
            String error = getString(R.string.text_error);

            String workOrders = getString(R.string.text_workOrders);
            String nonConformities = getString(R.string.nonConformities);
            String nonConfirmityTypes = getString(R.string.nonConfirmityTypes);
            String meds = getString(R.string.meds);

            StringBuilder body = new StringBuilder();
            // Each line reads like "work orders...ok", one for each of the four flags in order.
            body.append(workOrders + "..." + (succeeded[0] ? ok : error) + '\n');
            body.append(nonConformities + "..." + (succeeded[1] ? ok : error) + '\n');
            body.append(nonConfirmityTypes + "..." + (succeeded[2] ? ok : error) + '\n');
            body.append(meds + "..." + (succeeded[3] ? ok : error) + '\n');

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(syncResults);
            builder.setMessage(body);
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();

            updateView();
        }
    }

    @Override
    protected void onLoggedOut() {
        Toast.makeText(this, R.string.error_device_id, Toast.LENGTH_SHORT).show();
        // Sets the exit flag, so the next Exit tap logs out; the sync asked for here is refused while this one runs.
        exitRequested = true;
        sync(false);
    }

    @Override
    protected void onSyncStarted() {
        setProgressVisible(true);
    }

    /**
     * Lists the locally stored reports by date; tapping one opens the edit screen with that
     * report's local id.
     */
    void showNonConformityList() {
        // No dialog is built once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        ListView reportList = new ListView(this);
        alertDialogBuilder.setView(reportList);
        alertDialogBuilder.setTitle(R.string.nonConformities);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final List<InsectReport> reports = database.getNonConfirmities(true, false);
        List<String> reportNames = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", TimeUtils.getLocale(this));
        for (InsectReport report : reports) {
            String date = report.getDate();
            if (date != null) {
                // The stored date drops its last character and the rest is read as seconds:
                // "1600000000X" becomes 1600000000 × 1000 ms, formatted as dd-MM-yyyy HH:mm:ss.
                date = date.substring(0, date.length() - 1);
                date = dateFormat.format(new Date(Long.parseLong(date) * 1000L));
            } else {
                // Reports without a date still get a row, so row positions keep matching
                // reports.get(i).
                date = "No Date";
            }
            reportNames.add(date);
        }
        ArrayAdapter<String> reportAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, reportNames);
        reportList.setAdapter(reportAdapter);

        reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(MainActivity.this, NonConfirmityAddUpdateActivity.class);
                // The row position indexes the same list the names were built from.
                intent.putExtra("NON_CONFIRMITY", reports.get(i).getLocalId());
                startActivity(intent);
            }
        });

        alertDialogBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For screens started for a result, a cancel shows a toast and OK refreshes the list.
        if(resultCode == RESULT_CANCELED){
            Toast.makeText(this, R.string.text_canceled, Toast.LENGTH_SHORT).show();
        }else if(resultCode == RESULT_OK){
            updateView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setupButtons();
        setupJobList();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Reads the list again and takes position i; this matches the adapter only while the
        // database order equals the one from the last refresh.
        WorkOrder workOrder = database.getWorkOrders(false).get(i);
        if(workOrder != null) {
            Intent intent = new Intent(this, WorkorderLoginActivity.class);
            intent.putExtra("Workorder_ID", workOrder.getId());
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Refreshes on every return, so edits made in other screens appear here.
        super.onResume();
        updateView();
    }
}
