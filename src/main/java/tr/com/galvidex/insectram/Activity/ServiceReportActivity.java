/*
 * Builds a service report for one work order and returns it to the calling activity as a result
 * extra. onCreate reads the work order ID from the intent, loads the order and its monitors from
 * the database, creates the shared serviceReport with today's date, and shows a summary dialog of
 * the checked monitors. The user adds applied insecticides taken from preferences, draws
 * technician and client signatures and fills text fields, and all of these write into
 * serviceReport. Saving validates the report and returns it. Skipping asks CantScanBarcodeActivity
 * for a comment and then returns the report with that comment. A back press returns the report if
 * it is valid and cancels otherwise.
 */
package tr.com.galvidex.insectram.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.view.SignatureView;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.database.PreferencesHelper;
import tr.com.galvidex.insectram.util.BitmapCodec;
import tr.com.galvidex.insectram.model.Insecticide;
import tr.com.galvidex.insectram.model.Monitor;
import tr.com.galvidex.insectram.model.ServiceReport;
import tr.com.galvidex.insectram.model.WorkOrder;

public class ServiceReportActivity extends BaseActivity {

    private static final String TAG = ServiceReportActivity.class.getSimpleName();
    /**
     * Holds one display label per applied insecticide, in the order they were added. The list is
     * created in the constructor so it already exists when initViews wraps it in the adapter.
     */
    private ArrayList<String> insecticideLabels;
    /**
     * Created in onCreate before initViews runs. Every handler reads or writes it, so all of them
     * rely on onCreate having reached that point.
     */
    private ServiceReport serviceReport;
    private ArrayAdapter<String> adapter;
    private ImageButton techSignatureButton, clientSignatureButton;

    public ServiceReportActivity() {
        insecticideLabels = new ArrayList<>();
    }

    /**
     * Stores the drawn bitmap in the report as a Base64 string, shows the bitmap on the tapped
     * button and hides that signature's caption text. validateReport later requires both signature
     * strings to be non-null.
     */
    private void setSignature(Bitmap signature, boolean isTech) {

        int id;
        if (isTech) {
            serviceReport.setTechnicianSignature(BitmapCodec.encodeToBase64(signature));
            techSignatureButton.setImageBitmap(signature);
            id = R.id.textView_tech_signature;
        } else {
            serviceReport.setClientSignature(BitmapCodec.encodeToBase64(signature));
            clientSignatureButton.setImageBitmap(signature);
            id = R.id.textView_client_signature;
        }

        findViewById(id).setVisibility(View.INVISIBLE);
    }

    private void addAppliedInsecticide(String tradeName, String activeIngredient, String amount) {

        // The constructor takes the amount before the active ingredient, which is the reverse of
        // this method's parameter order.
        Insecticide.AppliedInsecticide appliedInsecticide = new Insecticide.AppliedInsecticide(tradeName, amount, activeIngredient);

        serviceReport.addAppliedInsecticide(appliedInsecticide);

        // Produces three lines of the form "<trade name text>:X", "<active ingredient text>:Y" and
        // "<amount text>:5", with the values read back from the new object.
        String label = getString(R.string.text_trade_name) + ":" + appliedInsecticide.getTradeName() + "\n" +
                getString(R.string.text_active_ingredient) + ":" + appliedInsecticide.getActiveIngredient() + "\n" +
                getString(R.string.text_amount_applied) + ":" + appliedInsecticide.getAmountApplied();

        insecticideLabels.add(label);
        // The adapter wraps insecticideLabels itself, so it has to be told about the change before
        // the list view shows the new label.
        adapter.notifyDataSetChanged();
    }

    /**
     * Sorts monitors that have a check date into four groups by type code, then writes one section
     * per group into a single message and shows it in a dialog. Each section has three numbered
     * lines: how many monitors were checked, which monitors have failed data, and which are lost,
     * broken or unreachable.
     */
    private void buildServiceSummary(List<Monitor> serviceMonitors) {

        List<Monitor> rmControls = new ArrayList<>(),
                ltControls = new ArrayList<>(),
                lftControls = new ArrayList<>(),
                mtCiControls = new ArrayList<>();

        for (Monitor monitor : serviceMonitors) {

            // A monitor without a check date is left out of every group and every count.
            if (!monitor.hasCheckDate())
                continue;

            // The switch has no default branch, so any type code other than 10, 8, 6, 9 or 12 is
            // dropped from the summary. Codes 6 and 9 share one group.
            switch (monitor.getMonitorType()){
                case 10:
                    rmControls.add(monitor);
                    break;
                case 8:
                    ltControls.add(monitor);
                    break;
                case 6:
                case 9:
                    mtCiControls.add(monitor);
                    break;
                case 12:
                    lftControls.add(monitor);
                    break;
            }
        }

        // The three status builders are reused across all four sections and are emptied after each
        // section that fills them.
        StringBuilder serviceSummary, lost, broken, unreachable;

        serviceSummary = new StringBuilder();
        lost = new StringBuilder();
        broken = new StringBuilder();
        unreachable = new StringBuilder();

        boolean isUnscathed = true;

        serviceSummary.append(getString(R.string.text_after_rm_controls) + "\n");
        serviceSummary.append("  1-> " + rmControls.size() + " " + getString(R.string.text_monitors_were_checked) + "\n");

        serviceSummary.append("  2-> ");

        isUnscathed = true;
        // Every monitor with failed data adds its number followed by ", ". For example, if
        // monitors 3 and 7 fail, the line reads "  2-> 3, 7, " followed by the activity text. If
        // none fail, the "no" text is written in place of the numbers.
        for (Monitor monitor : rmControls)
            if (monitor.hasFailedMonitorData()) {
                isUnscathed = false;
                serviceSummary.append(monitor.getMonitorNo() + ", ");
            }

        if (isUnscathed)
            serviceSummary.append(getString(R.string.text_no) + " ");

        serviceSummary.append(getString(R.string.text_activity_on_monitors) + "\n");

        serviceSummary.append("  3-> ");

        isUnscathed = true;
        // Status 1 goes under the lost text, 2 under broken and 3 under unreachable. Any other
        // status counts as undamaged.
        for (Monitor monitor : rmControls)
            if (monitor.getStatus() == 1) {
                lost.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            } else if (monitor.getStatus() == 2) {
                broken.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            } else if (monitor.getStatus() == 3) {
                unreachable.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            }

        // When at least one monitor is damaged, all three status lines are written, so a category
        // with no monitors yields a line that holds only its text.
        if (isUnscathed) {
            serviceSummary.append(getString(R.string.text_no) + " ");
            serviceSummary.append(getString(R.string.text_monitors_are_damaged));
        } else {
            serviceSummary.append(lost + getString(R.string.text_monitors_are_lost) + "\n");
            serviceSummary.append(broken + getString(R.string.text_monitors_are_broken) + "\n");
            serviceSummary.append(unreachable + getString(R.string.text_monitors_are_unreachable) + "\n");

            // The builders must be cleared here. Otherwise the monitor numbers from this section
            // would also appear in the next section's lines.
            lost.setLength(0);
            broken.setLength(0);
            unreachable.setLength(0);
        }

        // The LT section repeats the same three-line layout for its own group.
        serviceSummary.append("\n" + getString(R.string.text_after_lt_controls) + "\n");
        serviceSummary.append("  1-> " + ltControls.size() + " " + getString(R.string.text_monitors_were_checked) + "\n");

        serviceSummary.append("  2-> ");

        isUnscathed = true;
        for (Monitor monitor : ltControls)
            if (monitor.hasFailedMonitorData()) {
                isUnscathed = false;
                serviceSummary.append(monitor.getMonitorNo() + ", ");
            }

        if (isUnscathed)
            serviceSummary.append(getString(R.string.text_no) + " ");

        serviceSummary.append(getString(R.string.text_activity_on_monitors) + "\n");

        serviceSummary.append("  3-> ");

        isUnscathed = true;
        for (Monitor monitor : ltControls)
            if (monitor.getStatus() == 1) {
                lost.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            } else if (monitor.getStatus() == 2) {
                broken.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            } else if (monitor.getStatus() == 3) {
                unreachable.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            }

        if (isUnscathed) {
            serviceSummary.append(getString(R.string.text_no) + " ");
            serviceSummary.append(getString(R.string.text_monitors_are_damaged) + "\n");
        } else {
            serviceSummary.append(lost + getString(R.string.text_monitors_are_lost) + "\n");
            serviceSummary.append(broken + getString(R.string.text_monitors_are_broken) + "\n");
            serviceSummary.append(unreachable + getString(R.string.text_monitors_are_unreachable) + "\n");

            lost.setLength(0);
            broken.setLength(0);
            unreachable.setLength(0);
        }

        // The LFT section repeats the same three-line layout for its own group.
        serviceSummary.append("\n" + getString(R.string.text_after_lft_controls) + "\n");
        serviceSummary.append("  1-> " + lftControls.size() + " " + getString(R.string.text_monitors_were_checked) + "\n");

        serviceSummary.append("  2-> ");

        isUnscathed = true;
        for (Monitor monitor : lftControls)
            if (monitor.hasFailedMonitorData()) {
                isUnscathed = false;
                serviceSummary.append(monitor.getMonitorNo() + ", ");
            }

        if (isUnscathed)
            serviceSummary.append(getString(R.string.text_no) + " ");

        serviceSummary.append(getString(R.string.text_activity_on_monitors) + "\n");

        serviceSummary.append("  3-> ");

        isUnscathed = true;
        for (Monitor monitor : lftControls)
            if (monitor.getStatus() == 1) {
                lost.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            } else if (monitor.getStatus() == 2) {
                broken.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            } else if (monitor.getStatus() == 3) {
                unreachable.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            }

        if (isUnscathed) {
            serviceSummary.append(getString(R.string.text_no) + " ");
            serviceSummary.append(getString(R.string.text_monitors_are_damaged) + "\n");
        } else {
            serviceSummary.append(lost + getString(R.string.text_monitors_are_lost) + "\n");
            serviceSummary.append(broken + getString(R.string.text_monitors_are_broken) + "\n");
            serviceSummary.append(unreachable + getString(R.string.text_monitors_are_unreachable) + "\n");

            lost.setLength(0);
            broken.setLength(0);
            unreachable.setLength(0);
        }

        // The last section covers the monitors of types 6 and 9 together.
        serviceSummary.append("\n" + getString(R.string.text_after_mt_ci_controls) + "\n");
        serviceSummary.append("  1-> " + mtCiControls.size() + " " + getString(R.string.text_monitors_were_checked) + "\n");

        serviceSummary.append("  2-> ");

        isUnscathed = true;
        for (Monitor monitor : mtCiControls)
            if (monitor.hasFailedMonitorData()) {
                isUnscathed = false;
                serviceSummary.append(monitor.getMonitorNo() + ", ");
            }

        if (isUnscathed)
            serviceSummary.append(getString(R.string.text_no) + " ");

        serviceSummary.append(getString(R.string.text_activity_on_monitors) + "\n");

        serviceSummary.append("  3-> ");

        isUnscathed = true;
        for (Monitor monitor : mtCiControls)
            if (monitor.getStatus() == 1) {
                lost.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            } else if (monitor.getStatus() == 2) {
                broken.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            } else if (monitor.getStatus() == 3) {
                unreachable.append(monitor.getMonitorNo() + ", ");
                isUnscathed = false;
            }

        if (isUnscathed) {
            serviceSummary.append(getString(R.string.text_no) + " ");
            serviceSummary.append(getString(R.string.text_monitors_are_damaged) + "\n");
        } else {
            serviceSummary.append(lost + getString(R.string.text_monitors_are_lost) + "\n");
            serviceSummary.append(broken + getString(R.string.text_monitors_are_broken) + "\n");
            serviceSummary.append(unreachable + getString(R.string.text_monitors_are_unreachable) + "\n");

            lost.setLength(0);
            broken.setLength(0);
            unreachable.setLength(0);
        }

        // The dialog opens from onCreate, over the report form, and its only button closes it.
        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        ad.setTitle(R.string.text_service_details);
        ad.setMessage(serviceSummary.toString());

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        ad.show();
    }

    /**
     * Each time it opens, a fresh, empty SignatureView is used. Only the OK button stores the
     * drawing, so leaving the dialog any other way keeps the earlier signature.
     */
    private void showSignatureDialog(final boolean isTech) {

        final SignatureView signatureView = new SignatureView(this);

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setView(signatureView);

        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bitmap signature = signatureView.getBitmap();
                setSignature(signature, isTech);
            }
        });

        ad.show();
    }

    /**
     * The activity itself is registered as the click listener for all five buttons. The client,
     * date and visit type headers show an empty string when the report value is null.
     */
    private void initViews() {

        techSignatureButton = findViewById(R.id.button_tecch_signature);
        techSignatureButton.setOnClickListener(this);
        clientSignatureButton = findViewById(R.id.button_client_signature);
        clientSignatureButton.setOnClickListener(this);
        findViewById(R.id.button_skip_service_report).setOnClickListener(this);
        findViewById(R.id.button_add_applied_insecticide).setOnClickListener(this);
        findViewById(R.id.button_save_customer_report).setOnClickListener(this);

        final ListView appliedInsecticides = findViewById(R.id.listView_applied_insecticides);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, insecticideLabels);
        appliedInsecticides.setAdapter(adapter);

        TextView clientName = findViewById(R.id.textView_service_report_client_name);
        clientName.setText(serviceReport.getClientName() == null ? "" : serviceReport.getClientName());

        TextView date = findViewById(R.id.textView_service_report_date);
        date.setText(serviceReport.getDate() == null ? "" : serviceReport.getDate());

        TextView visitType = findViewById(R.id.textView_service_report_visit_type);
        visitType.setText(serviceReport.getVisitType() == null ? "" : serviceReport.getVisitType());
    }

    /**
     * Returns false without showing anything when preferences hold no insecticides, and the caller
     * then shows a toast. Otherwise it builds two linked spinners, trade name and active
     * ingredient, plus an amount field whose unit follows the chosen ingredient.
     */
    private boolean showAddInsecticideDialog() {

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.applied_insecticide_view, null);
        final EditText amountApplied = view.findViewById(R.id.editText_amount_applied);
        final TextView amountUnit = view.findViewById(R.id.textView_amount_unit);
        final Spinner activeIngredientSpinner = view.findViewById(R.id.spinner_active_ingredents);
        final Spinner tradeNameSpinner = view.findViewById(R.id.spinner_tradeName);

        PreferencesHelper preferencesHelper = new PreferencesHelper(this);
        final ArrayList<Insecticide> insecticides = preferencesHelper.getNonConformityInsecticides();

        if (insecticides == null || insecticides.size() == 0)
            return false;

        final ArrayList<String> tradeNames, activeIngredients;
        tradeNames = new ArrayList<>();
        activeIngredients = new ArrayList<>();
        for (Insecticide insecticide : insecticides)
            tradeNames.add(insecticide.getName());

        tradeNameSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, tradeNames));

        // Choosing a trade name clears the shared activeIngredients list, refills it with that
        // insecticide's medicine names and sets a new adapter. That in turn drives the active
        // ingredient listener below.
        tradeNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                activeIngredients.clear();
                for (Insecticide.Medicine medicine : insecticides.get(position).getMedicines())
                    activeIngredients.add(medicine.getName());

                activeIngredientSpinner.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_list_item_1, activeIngredients));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        activeIngredientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int tradeNameSpinnerPosition = tradeNameSpinner.getSelectedItemPosition();

                // The ingredient position indexes the medicines of the trade name selected at that
                // moment, which matches the list that was just loaded for that trade name.
                Insecticide.Medicine medicine = insecticides.get(tradeNameSpinnerPosition).getMedicines().get(position);
                amountApplied.setVisibility(View.VISIBLE);
                amountUnit.setVisibility(View.VISIBLE);
                amountUnit.setText(medicine.getUnit());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        ad.setView(view);

        // The amount is stored as the text typed, without parsing it. An empty amount adds nothing
        // and shows a toast, and the dialog closes either way.
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String amount = amountApplied.getText().toString();

                if (!amount.isEmpty())
                    addAppliedInsecticide(tradeNameSpinner.getSelectedItem().toString(),
                            activeIngredientSpinner.getSelectedItem().toString(),
                            amount);
                else {
                    Toast.makeText(getBaseContext(), R.string.error_missing_information, Toast.LENGTH_SHORT).show();
                }
            }
        });

        ad.show();

        return true;
    }

    /**
     * The three text fields are copied into the report before any check runs, so even a failed
     * validation updates the report. The checks run in a fixed order: signer name, then service
     * details, then both signatures. Only the first failure is shown.
     */
    private boolean validateReport() {

        String details = ((EditText) findViewById(R.id.editText_service_details)).getText().toString();
        serviceReport.setServiceDetails(details);

        String riskReview = ((EditText) findViewById(R.id.editText_risk_comment)).getText().toString();
        serviceReport.setRiskReview(riskReview);

        String signerName = ((EditText) findViewById(R.id.editText_service_report_signer_name)).getText().toString();
        serviceReport.setSignerName(signerName);

        // Zero means no error. This works because Android resource IDs are never zero.
        int errorId = 0;

        if(signerName.equals(""))
            errorId = R.string.error_name_is_blank;
        else if (serviceReport.getServiceDetails().isEmpty())
            errorId = R.string.error_service_details_blank;
        else if (serviceReport.getTechnicianSignature() == null || serviceReport.getClientSignature() == null)
            errorId = R.string.error_signature_blank;

        if (errorId != 0) {
            Toast.makeText(this, errorId, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void returnReport() {
        Intent intent = new Intent();
        intent.putExtra("ServiceReport", serviceReport);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onViewClicked(View v) {
        switch (v.getId()) {
            case R.id.button_tecch_signature:
                showSignatureDialog(true);
                break;
            case R.id.button_client_signature:
                showSignatureDialog(false);
                break;
            case R.id.button_add_applied_insecticide:
                if (!showAddInsecticideDialog())
                    Toast.makeText(this, R.string.error_there_is_no_insecticide, Toast.LENGTH_SHORT).show();
                break;
            // Request code 1 is the value onActivityResult matches to treat the returned comment
            // as a skip comment.
            case R.id.button_skip_service_report:
                Intent intent = new Intent(this, CantScanBarcodeActivity.class);
                intent.putExtra("Activity", 4);
                startActivityForResult(intent, 1);
                break;
            case R.id.button_save_customer_report:
                if (validateReport())
                    returnReport();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With RESULT_OK, the returned "Comment" becomes the skip comment and the report is
        // returned without going through validateReport. Any other result shows a toast, and the
        // user stays on the form.
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                String comment = data.getStringExtra("Comment");
                serviceReport.setSkipComment(comment);
            } else {
                Toast.makeText(this, R.string.text_canceled, Toast.LENGTH_SHORT).show();
                return;
            }

            returnReport();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before anything finishes the activity, since finishing delivers it.
        // An invalid report is returned as cancelled.
        if (validateReport())
            returnReport();
        else {
            setResult(RESULT_CANCELED);
            finish();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_report);

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        // The default of -1 marks a missing extra. The return after finish is required because
        // finish does not stop onCreate, and the code below would then run with no work order and
        // no report.
        int workOrderID = getIntent().getIntExtra("Service_Report_Work_Order_ID", -1);
        WorkOrder workOrder;
        if (workOrderID == -1) {
            Log.e(TAG, "Error with getting workorder ID from Test Activity");
            finish();
            return;
        } else {
            workOrder = databaseHelper.getWorkOrder(workOrderID);
            if (workOrder == null) {
                Log.e(TAG, "Errpr while getting work order from DB");
                finish();
                return;
            }
        }

        // The report date is today's date in day/month/four-digit-year form, using the device's
        // default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String date = sdf.format(new Date());

        serviceReport = new ServiceReport(workOrder.getClientName(), date, workOrder.getVisitTypeName());

        List<Monitor> serviceMonitors = databaseHelper.getWorkOrderMonitors(workOrderID);

        // Each monitor's data is loaded first because the summary reads hasFailedMonitorData. No
        // summary dialog is shown when the work order has no monitors.
        if (serviceMonitors != null && serviceMonitors.size() > 0) {
            for (Monitor monitor : serviceMonitors)
                monitor.setMonitorData(databaseHelper.getMonitorDatas(monitor.getId(), workOrderID));

            buildServiceSummary(serviceMonitors);
        }

        // This must run after serviceReport exists, because initViews reads the client name, date
        // and visit type from it.
        initViews();
    }
}
