/*
 * Lets the user enter the readings for one monitor of a work order and saves them. onCreate loads
 * the monitor and its data rows by the work-order and monitor ids, taken from the "IntARrray"
 * extra or from saved state. The finish button copies each row's input into the data, clamps
 * negatives to zero, and saveAndFinish writes the monitor and its data back with RESULT_OK.
 * onSaveInstanceState stores the ids in the same order, so a recreated activity reloads from the
 * database.
 */
package tr.com.galvidex.insectram.Activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.adapter.DataInputAdapter;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.model.Monitor;
import tr.com.galvidex.insectram.model.MonitorData;
import tr.com.galvidex.insectram.util.TimeUtils;

public class MonitorDataActivity extends BaseActivity {

    private static final String TAG = "MonitorDataActivity";
    /**
     * Loaded in onCreate; the other methods assume it is set.
     */
    private Monitor monitor;

    private void setupDataList() {
        ((TextView) findViewById(R.id.textView_monitor_data_action_bar_text)).setText(monitor.getMonitorLabel());
        RecyclerView dataList = findViewById(R.id.listView_monitor_datas);
        dataList.setLayoutManager(new GridLayoutManager(this, 1));
        final DataInputAdapter dataInputAdapter = new DataInputAdapter(this, monitor.getMonitorData());
        dataList.setAdapter(dataInputAdapter);

        Button finishButton = findViewById(R.id.button_monitor_data_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Holders and data rows are paired by position, so the adapter must keep one
                // holder for each data item, in the same order.
                List<DataInputAdapter.DataInputViewHolder> viewHolders = dataInputAdapter.getViewHolders();
                List<MonitorData> dataList = monitor.getMonitorData();
                int count = viewHolders.size();
                for(int index = 0; index < count; index++){
                    DataInputAdapter.DataInputViewHolder holder = viewHolders.get(index);
                    MonitorData monitorData = dataList.get(index);
                    // Flagged rows take a typed number; the others are a yes/no selection stored
                    // as 1 or 0.
                    if(monitorData.isPetTypeFlag()) {
                        try{
                            monitorData.setValue(Integer.parseInt(holder.getValue()));
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                            Log.e(TAG, "Value is not an integer : " + monitorData.getTitle());
                            // Non-numeric or empty input is logged and saved as 0.
                            monitorData.setValue(0);
                        }
                    }else{
                        monitorData.setValue(holder.isSelected() ? 1 : 0);
                    }
                }

                //if value is negative, set it to zero
                for(MonitorData monitorData: dataList){
                    int value = monitorData.getValue();
                    // For example, "-3" parses to -3 and is stored as 0.
                    if(value < 0){
                        monitorData.setValue(0);
                    }
                }

                saveAndFinish();
            }
        });
    }

    private void saveAndFinish(){
        // Stamps the check time before both updates are written.
        monitor.setCheckDate(TimeUtils.getCurrentTime());
        DatabaseHelper helper = new DatabaseHelper(this);
        helper.updateWorkOrderMonitor(monitor, false);
        helper.updateMonitorDatas(monitor.getMonitorData());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onViewClicked(View v) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The caller sees RESULT_CANCELED, and nothing is written.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monitor_data);

        int[] ids = null;

        // Saved state is preferred over the intent, so a recreated activity reloads the same
        // monitor.
        if(savedInstanceState != null){
            ids = savedInstanceState.getIntArray("IntARrray");
        }else if(getIntent() != null){
            ids = getIntent().getIntArrayExtra("IntARrray");
        }else{
            Log.e(TAG, "Error while getting monitor id or workorder id from Test activity or saved state");
            finish();
            return;
        }

        int workOrderId;
        int monitorId;

        try{
            // The order is work-order id, then monitor id, as written in onSaveInstanceState; a
            // null array lands in the catch and closes the screen.
            workOrderId = ids[0];
            monitorId = ids[1];
        }catch (NullPointerException e){
            Log.e(TAG, "Error while getting monitor id or workorder id from Test activity or saved state");
            finish();
            return;
        }

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        this.monitor = databaseHelper.getWorkOrderMonitor(monitorId, workOrderId);
        if(this.monitor != null){
            this.monitor.setMonitorData(databaseHelper.getMonitorDatas(monitorId, workOrderId));
        }

        // Finishes without building the list if either the monitor or its data is missing.
        if(this.monitor == null || this.monitor.getMonitorData() == null){
            Log.e(TAG, "Error while getting monitor or monitor datas from DB");
            finish();
        }else{
            setupDataList();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int[] ids = {monitor.getWorkOrderId(), monitor.getId()};
        outState.putIntArray("IntARrray", ids);
    }


}
