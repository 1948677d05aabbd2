/*
 * Builds list rows for work orders, showing the client name, the date, and a status label with a
 * matching icon; the time field is always hidden.
 */
package tr.com.galvidex.insectram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.model.WorkOrder;

public class JobAdapter extends BaseItemAdapter<WorkOrder> {


    public JobAdapter(Context context, List<WorkOrder> items) {

        super(context, items);
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int position) {

        // Create an instance of view
        View convertView = inflater.inflate(R.layout.job_layout, null);

        // Find views
        TextView customerName = convertView.findViewById(R.id.text_view_job_cust_name);
        TextView dateText = convertView.findViewById(R.id.text_view_job_date);
        TextView timeText = convertView.findViewById(R.id.textView_job_time);
        TextView jobStatusText = convertView.findViewById(R.id.text_view_job_status);
        ImageView statusImage = convertView.findViewById(R.id.image_view_job_status);

        // Get the order that will be displayed on the screen
        WorkOrder workOrder = items.get(position);

        // Get status of job
        int jobStatusId = workOrder.getStatus();

        // Status codes 0 to 4 pick the same index in the job_state array and a matching drawable,
        // so the array needs at least five entries; both locals are set in every branch, default
        // included.
        String jobStatus;
        int imageId;

        // Get jop status from string array
        final String[] jobStatusArray = context.getResources().getStringArray(R.array.job_state);

        // Make specifications according to status
        switch (jobStatusId){

            case 0:

                jobStatus = jobStatusArray[0];
                imageId = R.drawable.job_not_started;
                break;
            case 1:

                jobStatus = jobStatusArray[1];
                imageId = R.drawable.job_not_finished;
                break;
            case 2:

                jobStatus = jobStatusArray[2];
                imageId = R.drawable.job_paused;
                break;
            case 3:

                jobStatus = jobStatusArray[3];
                imageId = R.drawable.job_done;
                break;
            case 4:

                jobStatus = jobStatusArray[4];
                imageId = R.drawable.job_missing_monitors;
                break;
            default:

                // Any other code, for example 7, falls back to index 0 and the not-started icon.
                jobStatus = jobStatusArray[0];
                imageId = R.drawable.job_not_started;
        }

        // Set job date properties
        customerName.setText(workOrder.getClientName());
        dateText.setText(workOrder.getDate());
        // GONE, unlike INVISIBLE, takes no layout space, so the time row leaves no gap.
        timeText.setVisibility(View.GONE);
        jobStatusText.setText(jobStatus);
        statusImage.setImageResource(imageId);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
}
