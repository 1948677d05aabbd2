/*
 * Gates work behind Android runtime permissions for subclasses. A subclass calls
 * requestPermissionsIfNeeded with a request code and gets onPermissionGranted back with that code
 * once every listed permission is held. If all are already held, the callback runs at once.
 * Otherwise the system prompt is shown, first behind an explanation dialog when Android says a
 * rationale should be shown. The system's answer arrives in onRequestPermissionsResult, which
 * either calls the same callback or offers to open the app's settings page.
 */
package tr.com.galvidex.insectram.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import tr.com.galvidex.insectram.R;

public abstract class PermissionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called with the caller's request code only when every permission in that request is granted,
     * either at once or after the system prompt.
     */
    public abstract void onPermissionGranted(int requestCode);

    protected void requestPermissionsIfNeeded(final String[] permissions, String description, final int requestCode) {


        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum
        // stays 0 only when every permission is held; with two permissions and one denied it is
        // -1.
        int permissionSum = 0;
        boolean requestPermissionFlag = false;

        for (String permission : permissions) {

            permissionSum += ContextCompat.checkSelfPermission(this, permission);

            // Once any permission asks for a rationale the flag stays true, so one explanation
            // dialog covers the whole group.
            if (requestPermissionFlag || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                requestPermissionFlag = true;
            }
        }

        if (permissionSum != PackageManager.PERMISSION_GRANTED) {

            if (requestPermissionFlag) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PermissionActivity.this);
                builder.setTitle(getString(R.string.permission_required));
                builder.setMessage(description);

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Only OK starts the system prompt; cancel just dismisses the dialog, so
                        // no result callback follows.
                        ActivityCompat.requestPermissions(PermissionActivity.this, permissions, requestCode);
                    }
                });

                builder.show();


            } else {

                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {

            onPermissionGranted(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int resultSum = 0;

        for (int aGrantResult : grantResults) {
            resultSum += aGrantResult;
        }

        // The results sum to 0 only when every entry is granted; an empty array, which the system
        // delivers when the request is interrupted, fails the length check and lands in the
        // settings dialog.
        if (grantResults.length > 0 && resultSum == 0) {
            onPermissionGranted(requestCode);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(PermissionActivity.this);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(getString(R.string.permission_go_to_settings));

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent();
                    // Opens this app's details page in system settings so the user can grant
                    // permissions there; the flags start it in a new task, keep it out of history
                    // and out of recents.
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }
            });

            builder.show();
        }
    }
}
