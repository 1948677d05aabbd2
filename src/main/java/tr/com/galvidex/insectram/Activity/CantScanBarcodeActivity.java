/*
 * Collects a free-text comment in place of a scan and hands it back to the calling activity as a
 * result. The caller picks the header and button texts through the integer "Activity" extra, the
 * button submits the text, and Back cancels.
 */
package tr.com.galvidex.insectram.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tr.com.galvidex.insectram.R;

public class CantScanBarcodeActivity extends BaseActivity {

    private void setupViews() {
        TextView headerTextView = findViewById(R.id.textView_cant_scan_header);
        final Button button = findViewById(R.id.button_cant_scan_barcode_activity);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitComment();
            }
        });

        Intent intent = getIntent();
        // A missing extra reads as 1, the start wording; a value other than 1 to 4 leaves the
        // layout's own header and button texts.
        switch (intent.getIntExtra("Activity", 1)) {
            case 1:
                headerTextView.setText(R.string.text_cant_scan_login_barcode);
                button.setText(R.string.text_start);
                break;
            case 2:
                headerTextView.setText(R.string.text_cant_scan_logout_barcode);
                button.setText(R.string.text_finish);
                break;
            case 3:
                headerTextView.setText(R.string.text_cant_scan_monitor_barcode);
                button.setText(R.string.text_ok);
                break;
            case 4:
                headerTextView.setText(R.string.text_write_skip_report_comment);
                button.setText(R.string.text_finish);
                break;
        }
    }

    @Override
    protected void onViewClicked(View v) {

    }

    public void submitComment(){
        EditText editText = findViewById(R.id.editText_commen_cant_scan_qrornfc);
        String skippedQrOrBarcode = editText.getText().toString();
        // Needs at least five characters: "abcd" shows the error toast and the screen stays open,
        // while "abcde" is returned to the caller.
        if(skippedQrOrBarcode.length() > 4){
            Intent intent = new Intent();
            // The caller reads the text from the "Comment" key.
            intent.putExtra("Comment", skippedQrOrBarcode);
            setResult(RESULT_OK, intent);
            finish();
        }else{
            Toast.makeText(this, R.string.error_incorrect_comment, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports a cancel without running the default back handling, so a back press reaches the
        // caller as RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cant_scan_barcode);
        setupViews();
    }
}
