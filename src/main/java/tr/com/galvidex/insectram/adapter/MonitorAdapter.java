/*
 * Builds list rows for monitors, each showing its label. Monitors with a check date get a ticked
 * box and a hidden reader button. For the others, a press on the button goes to the
 * MonitorClickListener given at construction.
 */
package tr.com.galvidex.insectram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.model.Monitor;

public class MonitorAdapter extends BaseItemAdapter<Monitor> {

    private MonitorClickListener listener;

    public MonitorAdapter(Context context, List<Monitor> items, MonitorClickListener listener) {

        super(context, items);

        this.listener = listener;
    }

    @Override
    protected View createItemView(LayoutInflater inflater, final int position) {

        // Create an instance of view
        View convertView = inflater.inflate(R.layout.monitor_list_item_layout, null);

        final Monitor monitor = items.get(position);

        // Find text view
        TextView textView = convertView.findViewById(R.id.textView_monitor_name);

        // Set text view value
        textView.setText(monitor.getMonitorLabel());

        // Get button
        Button readerButton = convertView.findViewById(R.id.button_monitor_cant_read_qr);

        // Show tick, if it is a completed monitor
        if (monitor.hasCheckDate()) {

            // Only completed rows touch the checkbox; other rows keep the unchecked box and
            // visible button from the freshly inflated layout.
            CheckBox completedCheckBox = convertView.findViewById(R.id.checkBox_test_complated);

            completedCheckBox.setChecked(true);
            readerButton.setVisibility(View.INVISIBLE);
        } else {

            // The listener receives this row's Monitor, captured as final for the anonymous class.
            readerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    listener.onMonitorClicked(monitor);
                }
            });
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public interface MonitorClickListener {

        void onMonitorClicked(Monitor monitor);
    }
}
