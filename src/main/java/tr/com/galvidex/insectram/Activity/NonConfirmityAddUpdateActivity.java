/*
 * Builds a non-conformity report from a form and writes it to the local database, either as a new
 * own report or over the stored one being edited. onCreate loads the company tree and report types
 * from preferences and sets the wanted ids for each level. setupSpinners then fills the company
 * spinner. Each show method records its selection and refills the spinner one level down, so one
 * call runs through all five levels. The selected fields and wanted ids are the state shared by
 * the spinner listeners and save. The photo button asks for camera permission before the capture
 * intent starts, and the returned thumbnail is kept on the report.
 */
package tr.com.galvidex.insectram.Activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.adapter.ItemSpinnerAdapter;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.database.PreferencesHelper;
import tr.com.galvidex.insectram.model.Branch;
import tr.com.galvidex.insectram.model.Client;
import tr.com.galvidex.insectram.model.Department;
import tr.com.galvidex.insectram.model.Entity;
import tr.com.galvidex.insectram.model.Firm;
import tr.com.galvidex.insectram.model.InsectReport;
import tr.com.galvidex.insectram.model.SubDepartment;
import tr.com.galvidex.insectram.util.TimeUtils;

/**
 * Adds an own non-conformity report, or edits the unsynced one whose local id comes as the
 * NON_CONFIRMITY extra. The branch is chosen through company, client and branch; BranchID with
 * LockBranchSpinner fixes it, otherwise the branch used last is chosen.
 */
public class NonConfirmityAddUpdateActivity extends PermissionActivity {

    /**
     * Request code handed to requestPermissionsIfNeeded and matched in onPermissionGranted before
     * the camera is started.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Request code of the capture intent, checked in onActivityResult before the thumbnail is
     * read.
     */
    private static final int REQUEST_PHOTO = 2;

    private Spinner companySpinner, clientSpinner, branchSpinner, departmentSpinner, subDepartmentSpinner;
    private Spinner typeSpinner, prioritySpinner;
    private ImageView photoView;

    /**
     * Never null after onCreate: a missing stored list becomes an empty one.
     */
    private List<Firm> companies;
    /**
     * The type spinner is filled from this list in the same order, so save can map a spinner
     * position straight back to an entry here.
     */
    private ArrayList<InsectReport.IdName> types;
    private InsectReport report;
    /**
     * True only when a stored report was loaded; save then updates it instead of inserting a new
     * one with a fresh date.
     */
    private boolean isUpdate = false;

    /**
     * Ids each cascade level tries to select; they stay 0 when never set, and fill then falls back
     * to the first item unless some item has id 0.
     */
    private int wantedFirmId, wantedClientId, wantedBranchId, wantedDepartmentId, wantedSubDepartmentId;
    /**
     * Current selection per level, compared by the listeners to skip repeats and read by save for
     * the ids; the sub-department is read from its spinner instead.
     */
    private Firm selectedFirm;
    private Client selectedClient;
    private Branch selectedBranch;
    private Department selectedDepartment;

    /**
     * Shows the items in the spinner and selects the one with the wanted id, or the first one.
     */
    private <T extends Entity> T fill(Spinner spinner, List<T> items, int wantedId) {
        // A null list, from a null parent or one without children, becomes empty so the spinner is
        // cleared rather than keeping the previous level's items.
        if (items == null) {
            items = new ArrayList<>();
        }
        spinner.setAdapter(new ItemSpinnerAdapter<>(this, items));
        // Linear search for the wanted id, first match wins on duplicates; for ids [5, 7, 9] and
        // wantedId 7, position 1 is selected and that item returned.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == wantedId) {
                spinner.setSelection(i);
                return items.get(i);
            }
        }
        // Without a match the spinner stays on position 0, so its first item is returned to keep
        // the selected field in step with what is shown; an empty list gives null, which clears
        // every level below.
        return items.isEmpty() ? null : items.get(0);
    }

    private void showFirm(Firm firm) {
        selectedFirm = firm;
        // A null company empties the client, branch, department and sub-department spinners in
        // turn.
        showClient(fill(clientSpinner, firm == null ? null : firm.getClients(), wantedClientId));
    }

    private void showClient(Client client) {
        selectedClient = client;
        showBranch(fill(branchSpinner, client == null ? null : client.getBranches(), wantedBranchId));
    }

    private void showBranch(Branch branch) {
        selectedBranch = branch;
        showDepartment(fill(departmentSpinner, branch == null ? null : branch.getDepartments(), wantedDepartmentId));
    }

    private void showDepartment(Department department) {
        selectedDepartment = department;
        // Last level of the cascade; the chosen sub-department is not stored, save takes it from
        // the spinner.
        fill(subDepartmentSpinner, department == null ? null : department.getSubDepartments(), wantedSubDepartmentId);
    }

    /**
     * Finds the company and client that hold the branch, so the spinners can open on it.
     */
    private void chooseBranch(int branchId) {
        // Only the branch id is set directly; when the branch is not in the tree, the firm and
        // client ids keep their old values, 0 on a new report, and the cascade opens on the first
        // entries.
        wantedBranchId = branchId;
        // Walks every company's clients' branches and stops at the first match, so a branch listed
        // twice resolves to the first company and client holding it.
        for (Firm firm : companies) {
            for (Client client : firm.getClients()) {
                for (Branch branch : client.getBranches()) {
                    if (branch.getId() == branchId) {
                        wantedFirmId = firm.getId();
                        wantedClientId = client.getId();
                        return;
                    }
                }
            }
        }
    }

    private void setupSpinners(boolean lockBranch) {
        // A callback whose item is the same object as the stored selection, as when the spinner
        // reports the item fill already chose, is ignored, so the levels below are not refilled
        // and their chosen items not reset.
        companySpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void onSelected(Object item) {
                if (item != selectedFirm) showFirm((Firm) item);
            }
        });
        clientSpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void onSelected(Object item) {
                if (item != selectedClient) showClient((Client) item);
            }
        });
        branchSpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void onSelected(Object item) {
                if (item != selectedBranch) showBranch((Branch) item);
            }
        });
        departmentSpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void onSelected(Object item) {
                if (item != selectedDepartment) showDepartment((Department) item);
            }
        });

        // Runs after all listeners are set; the callbacks the spinners fire later for these same
        // items are stopped by the reference checks.
        showFirm(fill(companySpinner, companies, wantedFirmId));

        // Locking disables only the three levels above department, so department and
        // sub-department stay selectable for a fixed branch.
        companySpinner.setEnabled(!lockBranch);
        clientSpinner.setEnabled(!lockBranch);
        branchSpinner.setEnabled(!lockBranch);

        List<String> typeNames = new ArrayList<>();
        int typeIndex = 0;
        // Collects the names and finds the report's current type; with no match, as on a new
        // report, position 0 is shown. Types with ids [3, 8] and report type 8 give typeIndex 1.
        for (int i = 0; i < types.size(); i++) {
            typeNames.add(types.get(i).getName());
            if (types.get(i).getId() == report.getType()) typeIndex = i;
        }
        typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, typeNames));
        typeSpinner.setSelection(typeIndex);

        prioritySpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.priorities, android.R.layout.simple_list_item_1));
        // Priority is stored one-based and the spinner is zero-based: priority 2 selects position
        // 1, and save adds the 1 back; priority 0 leaves the first entry.
        if (report.getPriority() > 0) prioritySpinner.setSelection(report.getPriority() - 1);
    }

    private void save() {
        String definition = ((EditText) findViewById(R.id.editText_non_confirmity_definition)).getText().toString();
        // A non-blank definition and a branch are required; a selected branch implies a selected
        // company and client, since the cascade reaches a branch only through them.
        if (definition.trim().isEmpty() || selectedBranch == null) {
            Toast.makeText(this, R.string.error_missing_information, Toast.LENGTH_SHORT).show();
            return;
        }

        report.setCompanyId(selectedFirm.getId());
        report.setClientId(selectedClient.getId());
        report.setClientName(selectedClient.getName());
        report.setBranchId(selectedBranch.getId());
        report.setBranchName(selectedBranch.getName());
        // Department and sub-department are optional; without a selection the report keeps the ids
        // and names it already had.
        if (selectedDepartment != null) {
            report.setDepartmentId(selectedDepartment.getId());
            report.setDepartmentName(selectedDepartment.getName());
            SubDepartment subDepartment = (SubDepartment) subDepartmentSpinner.getSelectedItem();
            if (subDepartment != null) {
                report.setSubDepartmentId(subDepartment.getId());
                report.setSubDepartmentName(subDepartment.getName());
            }
        }
        // Skipped when there are no types, which keeps the report's stored type.
        if (!types.isEmpty()) {
            report.setType(types.get(typeSpinner.getSelectedItemPosition()).getId());
        }
        // Zero-based position to one-based priority, the form setupSpinners reads back.
        report.setPriority(prioritySpinner.getSelectedItemPosition() + 1);
        report.setDefinition(definition);
        report.setSuggestion(((EditText) findViewById(R.id.editText_non_confirmity_suggestion)).getText().toString());

        DatabaseHelper database = new DatabaseHelper(this);
        // An edit keeps the report's original date; only a new report is dated here.
        if (isUpdate) {
            database.updateNonConfirmity(report);
        } else {
            // Epoch seconds with one trailing character, the form MainActivity's pending list reads.
            report.setDate(TimeUtils.getCurrentTime() / 1000 + "Z");
            database.insertNonConfirmity(report, true);
        }
        // The next new report without a BranchID extra opens on this branch through chooseBranch.
        new PreferencesHelper(this).saveLastBranchId(selectedBranch.getId());

        // Reached only after a database write; a failed check returns earlier and leaves the
        // screen open.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.button_non_confirmity_photo:
                // Capture is started from onPermissionGranted with this same request code, not
                // here.
                requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_camera), REQUEST_CAMERA_PERMISSION);
                break;
            case R.id.button_non_confirmity_save:
                save();
                break;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // No output URI is given, so the camera app returns only a small thumbnail in the
            // result's "data" extra.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a result without extras leaves the current picture as it is.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if (photo != null) {
                // Kept on the report only in memory; it reaches the database when save runs.
                report.setPicture(photo);
                photoView.setImageBitmap(photo);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_confirmity_add_update);

        companySpinner = findViewById(R.id.spinner_non_confirmity_company);
        clientSpinner = findViewById(R.id.spinner_non_confirmity_client);
        branchSpinner = findViewById(R.id.spinner_non_confirmity_branch);
        departmentSpinner = findViewById(R.id.spinner_non_confirmity_department);
        subDepartmentSpinner = findViewById(R.id.spinner_non_confirmity_sub_department);
        typeSpinner = findViewById(R.id.spinner_non_confirmity_type);
        prioritySpinner = findViewById(R.id.spinner_non_confirmity_priority);
        photoView = findViewById(R.id.imageView_non_confirmity_photo);
        findViewById(R.id.button_non_confirmity_photo).setOnClickListener(this);
        findViewById(R.id.button_non_confirmity_save).setOnClickListener(this);

        PreferencesHelper preferences = new PreferencesHelper(this);
        companies = preferences.getCompanies();
        // Null lists become empty so setupSpinners, chooseBranch and save can loop over them and
        // call isEmpty without null checks.
        if (companies == null) companies = new ArrayList<>();
        types = preferences.getNonConformityTypes();
        if (types == null) types = new ArrayList<>();

        Intent intent = getIntent();
        // -1 means no report to edit; an id with no stored report also falls back to adding a new
        // one.
        int localId = intent.getIntExtra("NON_CONFIRMITY", -1);
        report = localId == -1 ? null : new DatabaseHelper(this).getNonConfirmity(localId);
        if (report != null) {
            isUpdate = true;
            // An edit opens the spinners on the report's own ids instead of on the last used
            // branch.
            wantedFirmId = report.getCompanyId();
            wantedClientId = report.getClientId();
            wantedBranchId = report.getBranchId();
            wantedDepartmentId = report.getDepartmentId();
            wantedSubDepartmentId = report.getSubDepartmentId();
            ((EditText) findViewById(R.id.editText_non_confirmity_definition)).setText(report.getDefinition());
            ((EditText) findViewById(R.id.editText_non_confirmity_suggestion)).setText(report.getSuggestion());
            if (report.getPicture() != null) photoView.setImageBitmap(report.getPicture());
        } else {
            report = new InsectReport();
            // For a new report the BranchID extra wins; without it, the branch save stored last is
            // used, and chooseBranch finds its company and client.
            chooseBranch(intent.getIntExtra("BranchID", preferences.getLastBranchId()));
        }

        // Must run after report and the wanted ids are set, since it reads the report's type and
        // priority and starts the cascade.
        setupSpinners(intent.getBooleanExtra("LockBranchSpinner", false));
    }

    /**
     * Hands each spinner listener the selected item instead of a position, so it only compares and
     * casts it; losing the selection is ignored.
     */
    private abstract static class SelectionListener implements AdapterView.OnItemSelectedListener {
        abstract void onSelected(Object item);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onSelected(parent.getItemAtPosition(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
