/*
 * Builds list rows for insect reports, showing client, department, subdepartment, definition,
 * suggestion and the report's number id; row ids come from each report's local id.
 */
package tr.com.galvidex.insectram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.model.InsectReport;

public class NonConformityAdapter extends BaseItemAdapter<InsectReport> {

    public NonConformityAdapter(Context context, List<InsectReport> items) {

        super(context, items);
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int position) {

        // Create an instance of view
        View convertView = inflater.inflate(R.layout.non_conf_list_layout, null);

        // Find views
        TextView branchTextView = convertView.findViewById(R.id.textView_branch);
        TextView departmentTextView = convertView.findViewById(R.id.textView_department);
        TextView subDepTextView = convertView.findViewById(R.id.textView_subdep);
        TextView descriptionTextView = convertView.findViewById(R.id.textView_desctription);
        TextView suggestionTextView = convertView.findViewById(R.id.textView_suggestion);
        // This view is filled with the report's number id, not a date value.
        TextView dateTextView = convertView.findViewById(R.id.textView_date);

        // Get report
        InsectReport report = items.get(position);

        // Set state
        String followUpStatus = report.getState() == 3 ?
                context.getString(R.string.text_follow_up_short) : "";

        // Set branch information as text
        branchTextView.setText(report.getClientName() + " " + followUpStatus);

        // Set department information
        if(report.getDepartmentName().equals("No department")) {

            // The exact, case-sensitive text "No department" hides the row instead of printing
            // that placeholder; rows are freshly inflated, so a hidden row is never reused.
            departmentTextView.setVisibility(View.GONE);
        } else {

            departmentTextView.setText(report.getDepartmentName());
        }

        // Set subdepartment information
        if(report.getSubDepartmentName().equals("No subdepartment")) {

            // The same exact-match rule hides the subdepartment row for "No subdepartment".
            subDepTextView.setVisibility(View.GONE);
        } else {

            subDepTextView.setText(report.getSubDepartmentName());
        }

        // Set description information
        descriptionTextView.setText(report.getDefinition());

        // Set suggestion information
        suggestionTextView.setText(report.getSuggestion());

        // Set date information
        dateTextView.setText(report.getNumberId());

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the report's local id.
        return items.get(position).getLocalId();
    }
}
