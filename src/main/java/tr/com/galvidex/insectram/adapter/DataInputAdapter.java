/*
 * Shows one input row per MonitorData and keeps every holder it creates. The caller reads results
 * back through getViewHolders, using getValue for numeric rows and isSelected for radio rows.
 * Because getItemViewType returns the position, each row gets its own view type and its own
 * holder. The radio rows share the adapter's selectedPosition, so they act as one group: clicking
 * a radio records its position and rebinds every row, leaving only that one checked.
 */
package tr.com.galvidex.insectram.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.model.MonitorData;

/**
 * One input row per monitor data entry: radio selection for plain entries, numeric text entry for
 * pet-type ones.
 */
public class DataInputAdapter extends RecyclerView.Adapter {

    private static final String TAG = "DataInputAdapter";
    /**
     * Adapter position of the checked radio row; -1 means none is selected yet.
     */
    private int selectedPosition = -1;
    private List<MonitorData> monitorDatas;
    private Context context;
    private List<DataInputViewHolder> viewHolders;

    public DataInputAdapter(Context context, List<MonitorData> monitorDatas) {

        this.monitorDatas = monitorDatas;
        this.context = context;
        this.viewHolders = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return monitorDatas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Distinct view types stop RecyclerView from handing one position's holder to another, so
        // each row keeps its own typed text or checked state.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createInputViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        DataInputViewHolder viewHolder = (DataInputViewHolder) holder;
        bindViewHolder(viewHolder, position);
    }

    public void bindViewHolder(DataInputViewHolder holder, int position) {
        holder.bind(monitorDatas.get(position));
    }

    @SuppressLint("InflateParams")
    public DataInputViewHolder createInputViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create an instance of view
        View view = mInflater != null ? mInflater.inflate(R.layout.data_input_layout, null) : null;

        // Instantiate view holder with cell
        DataInputViewHolder vh = new DataInputViewHolder(view, context);

        // If count of view holder is lower than or equal to count of monitor data entries, it is possible to add new holder.
        if (viewHolders.size() <= monitorDatas.size()) {

            // The check lets the list reach one more holder than there are entries: with 3 entries
            // a holder is added while the size is 0, 1, 2 or 3, so at most 4 are kept.
            viewHolders.add(vh);
        }

        return vh;
    }

    public List<DataInputViewHolder> getViewHolders() {
        return this.viewHolders;
    }

    public class DataInputViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private EditText valueInput;
        private RadioButton selectRadio;
        private Context context;

        DataInputViewHolder(View view, Context context) {

            super(view);

            nameText = view.findViewById(R.id.textView_monitor_data_name);
            selectRadio = view.findViewById(R.id.radioButton_monitor_data_input);
            valueInput = view.findViewById(R.id.editText_monitor_data_input);
            this.context = context;
        }

        private void hideKeyboard(View view) {

            InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /**
         * Raw text of the numeric field, unparsed; empty when nothing was entered.
         */
        public String getValue() {

            return valueInput.getText().toString();
        }

        public boolean isSelected() {

            return selectRadio.isChecked();
        }


        /**
         * Fills the row from the data entry and attaches the listeners for its input kind.
         */
        void bind(final MonitorData monitorData) {

            // Display monitor name input
            String title = monitorData.getTitle();

            // A positive previous reading is shown after the title, so a title with old value 5
            // reads "Title (5)".
            if (monitorData.getOldValue() > 0) {
                title += " (" + monitorData.getOldValue() + ")";
            }

            nameText.setText(title);


            if (!monitorData.isPetTypeFlag()) {

                // Hide edit text
                valueInput.setVisibility(View.INVISIBLE);


                // A stored value of 1 preselects the radio once and makes this the selected row;
                // resetting it to 0 stops later rebinds from forcing it checked again.
                if (monitorData.getValue() == 1) {

                    selectRadio.setChecked(true);
                    selectedPosition = getAdapterPosition();
                    monitorData.setValue(0);
                } else {

                    // Rows not preset are checked only if they hold the shared selected position,
                    // which unchecks the previous choice after another row is clicked.
                    selectRadio.setChecked(selectedPosition == getAdapterPosition());
                }

                selectRadio.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        selectedPosition = getAdapterPosition();

                        // Rebinding every row applies the new selectedPosition to each radio.
                        notifyDataSetChanged();
                    }
                });

            } else {

                valueInput.setImeOptions(EditorInfo.IME_ACTION_DONE);


                // Display monitor value input
                selectRadio.setVisibility(View.INVISIBLE);

                // Set text input
                if (monitorData.getValue() != 0 && monitorData.getValue() != -1) {
                    // Values 0 and -1 leave the field as inflated instead of writing them as
                    // numbers.
                    valueInput.setText(String.valueOf(monitorData.getValue()));
                }

                valueInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Only losing focus hides the keyboard, using the root view's window
                        // token; any exception is logged, not rethrown.
                        if (!hasFocus) {
                            try {

                                hideKeyboard(v.getRootView());

                            } catch (Exception e) {

                                Log.e(TAG, "Klavye hatas\u0131" + e.getMessage());
                            }
                        }
                    }
                });
            }
        }
    }
}
