package tr.com.galvidex.insectram.Activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.database.PreferencesHelper;
import tr.com.galvidex.insectram.model.User;
import tr.com.galvidex.insectram.network.InsectramApi;
import tr.com.galvidex.insectram.network.NetworkUtils;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends SyncActivity {

    // UI references.
    private AutoCompleteTextView userNameInput;
    private EditText passwordInput;
    private ImageView logoImage;
    private View loginForm;
    private View loginProgress;
    /**
     * Set only by showProgress, so it is true whenever the spinner is shown, whether for a login
     * or for a sync.
     */
    private boolean isLoggingIn = false;

    private void hideKeyboard(View view){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null){
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Keeping isLoggingIn tied to the spinner state makes attemptLogin ignore taps while
        // either one is running.
        isLoggingIn = show;
        // Fade between the login form and the progress spinner.

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set both before and after the fade so the final state holds even if the
        // animation is skipped or cancelled.
        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        loginProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private boolean isUserNameValid(String userName) {
        //TODO: check if user name is valid
        return true;
    }

    private boolean isPasswordValid(String password) {
        //TODO: password checks
        return true;
    }

    /**
     * A stored user means an earlier login; with network and sync enabled the data is synced
     * before opening the main screen, otherwise the main screen opens with the local data.
     */
    private void checkLoginState(){
        showProgress(true);
        User theUser = database.getUser();
        if(theUser == null) {
            //User not logged in. Show the login page
            showProgress(false);
        } else {
            //User logged in. Sync. user-data first and then go to main page
            if(NetworkUtils.isNetworkAvailable(this) && syncManager.isSyncEnabled()) {
                sync(true);
            }else{
                goToMainActivity();
            }
        }
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid user name, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        if(!NetworkUtils.isNetworkAvailable(this)){
            Toast.makeText(this, R.string.error_check_internet, Toast.LENGTH_SHORT).show();
            return;
        }

        // The network check comes first, so an offline tap shows a toast without turning the
        // spinner on.
        if (isLoggingIn) {
            // Already trying to log in, return
            return;
        }else{
            showProgress(true);
        }

        // Reset errors.
        userNameInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        String userName = userNameInput.getText().toString();
        String password = passwordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
            cancel = true;
        }

        // Check for a valid user name.
        if (TextUtils.isEmpty(userName)) {
            userNameInput.setError(getString(R.string.error_field_required));
            focusView = userNameInput;
            cancel = true;
        } else if (!isUserNameValid(userName)) {
            userNameInput.setError(getString(R.string.error_invalid_user_name));
            focusView = userNameInput;
            cancel = true;
        }

        // focusView is set whenever cancel is set, so requestFocus cannot get null here. The
        // user-name check runs last, so its field gets focus when both fail.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            showProgress(false);
            focusView.requestFocus();
        } else {
            login(userName, password);
        }
    }

    private void goToMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onViewClicked(View v) {
    }

    @Override
    protected void onSyncError(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
        showProgress(false);
        // A failed sync wipes local data, so on the next start checkLoginState finds no user and
        // shows the form again.
        database.clearData();
    }

    @Override
    protected void onSyncFinished(Boolean... succeeded) {
        // A null first result counts as success; only an explicit false clears the data and stays
        // on the login screen.
        if(succeeded[0] == null || succeeded[0]){
            goToMainActivity();
        }else{
            Toast.makeText(this, R.string.error_while_sync_user_data, Toast.LENGTH_SHORT).show();
            database.clearData();
            showProgress(false);
        }
    }

    /**
     * Shows the device-id error and logs the user out by clearing data.
     */
    @Override
    protected void onLoggedOut() {
        Toast.makeText(this, R.string.error_device_id, Toast.LENGTH_SHORT).show();
        showProgress(false);
        database.clearData();
    }

    @Override
    protected void onSyncStarted() {
        showProgress(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView versionTextView = findViewById(R.id.textView_version_name);
        versionTextView.setText("Version 1.9.3");

        // Set up the login form.

        logoImage = findViewById(R.id.imageView_insectram_login);
        logoImage.setImageResource(syncManager.isDevelopMode() ? R.drawable.logo_developer : R.drawable.logo);
        logoImage.setLongClickable(true);
        logoImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // toggleDevelopMode returns the new state; the logo and the API mode are switched
                // to match it.
                boolean developMode = syncManager.toggleDevelopMode();
                if(developMode){
                    Toast.makeText(getBaseContext(), R.string.text_develop_mode_on, Toast.LENGTH_SHORT).show();
                    logoImage.setImageResource(R.drawable.logo_developer);
                }else{
                    Toast.makeText(getBaseContext(), R.string.text_develop_mode_off, Toast.LENGTH_SHORT).show();
                    logoImage.setImageResource(R.drawable.logo);
                }

                InsectramApi api = new InsectramApi(getBaseContext());
                api.setDevelopmentMode(developMode);

                return true;
            }
        });

        userNameInput = findViewById(R.id.user_name);

        passwordInput = findViewById(R.id.password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL also covers the hardware Enter key, so either the keyboard action or
                // Enter submits the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button userSignInButton = findViewById(R.id.email_sign_in_button);
        userSignInButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                attemptLogin();
                hideKeyboard(v.getRootView());
            }
        });

        loginForm = findViewById(R.id.login_form);
        loginProgress = findViewById(R.id.login_progress);

        // Runs before the saved credentials are filled in, so a sync started here does not read
        // the fields.
        checkLoginState();

        //Set last login info
        PreferencesHelper helper = new PreferencesHelper(this);
        // getLastLogin is read as a two-element array: index 0 is the user name, index 1 the
        // password, which is no longer stored and so reads empty.
        String[] lastLogin = helper.getLastLogin();
        userNameInput.setText(lastLogin[0]);
        passwordInput.setText(lastLogin[1]);
    }
}
