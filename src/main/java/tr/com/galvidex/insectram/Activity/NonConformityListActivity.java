/*
 * Lists non-conformities read from the local database through getNonConfirmities(false, false),
 * keeping only one branch's reports when the EXTRA_BRANCH_NAME extra is given. A tap opens a
 * dialog that closes the report or sets it for a follow-up on a typed date. The reports list is
 * shared with the adapter: loadReports refills it in place and notifies the adapter, and it runs
 * again after every close.
 */
package tr.com.galvidex.insectram.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.adapter.NonConformityAdapter;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.model.InsectReport;

/**
 * The open non-conformities received from the server, only those of one branch when
 * EXTRA_BRANCH_NAME is given. A tap closes one, or sets it for a follow-up on a date.
 */
public class NonConformityListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Status values written by closeNonConfirmity: 2 goes with no date, 3 with the typed follow-up
     * date.
     */
    private static final int STATUS_CLOSED = 2;
    private static final int STATUS_FOLLOW_UP = 3;

    /**
     * The same list object the adapter is built on; it is cleared and refilled, never replaced, so
     * the adapter keeps showing it.
     */
    private final List<InsectReport> reports = new ArrayList<>();
    private NonConformityAdapter adapter;

    private void loadReports() {
        // Null when the screen is opened without the extra, and then every report is kept.
        String branchName = getIntent().getStringExtra("EXTRA_BRANCH_NAME");
        reports.clear();
        for (InsectReport report : new DatabaseHelper(this).getNonConfirmities(false, false)) {
            // The report's client name holds the branch it belongs to.
            if (branchName == null || branchName.equals(report.getClientName())) {
                reports.add(report);
            }
        }
        adapter.notifyDataSetChanged();
        // Set on each load, so after a close it matches the reloaded list.
        findViewById(R.id.textView_non_conformity_nothing_to_show).setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showCloseDialog(final InsectReport report) {
        final View view = getLayoutInflater().inflate(R.layout.close_non_conformity_view, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(report.getDefinition());
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String note = ((EditText) view.findViewById(R.id.editText_close_note)).getText().toString();
                boolean followUp = ((RadioButton) view.findViewById(R.id.radioButton_follow_up)).isChecked();
                String date = ((EditText) view.findViewById(R.id.editText_follow_up_date)).getText().toString().trim();
                // A note is always required, a date only for follow-up; on missing input a toast
                // shows and nothing is written, and the dialog still closes, as its positive
                // button dismisses it.
                if (note.trim().isEmpty() || (followUp && date.isEmpty())) {
                    Toast.makeText(getBaseContext(), R.string.error_missing_information, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Null goes as the second argument, and the date only when follow-up is chosen.
                new DatabaseHelper(getBaseContext()).closeNonConfirmity(report.getLocalId(), null, note,
                        followUp ? date : null, followUp ? STATUS_FOLLOW_UP : STATUS_CLOSED);
                // Reads the list again from the database instead of editing it in memory.
                loadReports();
            }
        });
        builder.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match the reports list because the adapter was built on that list.
        showCloseDialog(reports.get(position));
    }

    @Override
    protected void onViewClicked(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_conformity_list);

        adapter = new NonConformityAdapter(this, reports);
        ListView listView = findViewById(R.id.listView_non_conformities);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loadReports();
    }
}
