/*
 * Handles login and the full data sync for subclasses. login checks the network, runs a LoginTask
 * on a new thread and, on success, saves the credentials and calls sync(true). sync starts four
 * tasks (user data, conformity, non-conformity types, meds) on separate threads. Each task writes
 * its Boolean result into its own field and calls dispatchSyncResults. Once all four fields are
 * non-null, syncInProgress is cleared, onSyncFinished receives the four results in a fixed order,
 * and the api instance is dropped. Subclasses follow progress through the abstract hooks.
 */
package tr.com.galvidex.insectram.Activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.database.PreferencesHelper;
import tr.com.galvidex.insectram.crash.ErrorReporter;
import tr.com.galvidex.insectram.model.User;
import tr.com.galvidex.insectram.network.InsectramApi;
import tr.com.galvidex.insectram.network.NetworkUtils;
import tr.com.galvidex.insectram.network.RequestQueueManager;
import tr.com.galvidex.insectram.network.tasks.ConformitySyncTask;
import tr.com.galvidex.insectram.network.tasks.LoginTask;
import tr.com.galvidex.insectram.network.tasks.MedsTask;
import tr.com.galvidex.insectram.network.tasks.NonConformityTypeTask;
import tr.com.galvidex.insectram.network.tasks.SyncCallback;
import tr.com.galvidex.insectram.network.tasks.UserDataTask;

/*
 * Login request and prepare database for user
 */
public abstract class SyncActivity extends BaseActivity {
    private static final String TAG = "SyncActivity";

    private InsectramApi api;

    /**
     * Null means that task has not reported yet. sync resets all four to null before starting, so
     * results from an earlier run cannot complete a new one.
     */
    private Boolean workorderSyncResult = null;
    private Boolean conformitySyncResult = null;
    private Boolean typesSyncResult = null;
    private Boolean medsSyncResult = null;

    /**
     * Passed to UserDataTask and ConformitySyncTask as their login flag. sync sets it from its
     * isLogin argument.
     */
    private boolean loginInProgress = false;
    /**
     * Blocks overlapping syncs and the back button. It is set in sync and cleared only in
     * dispatchSyncResults, once all four results exist.
     */
    private boolean syncInProgress = false;

    private String requestTag = null;

    /**
     * Built in the constructor, before onCreate runs, with the activity itself as the context.
     */
    protected final PreferencesHelper syncManager;
    protected final DatabaseHelper database;
    protected final ErrorReporter logger;

    public SyncActivity() {
        syncManager = new PreferencesHelper(this);
        database = new DatabaseHelper(this);
        logger = new ErrorReporter(this);
    }

    /*
     * tüm Synck istekleri tamamlandı
     */
    protected abstract void onSyncFinished(Boolean... succeeded);

    /**
     * Called whenever login or any of the four sync tasks reports onLogout, so one sync can call
     * it more than once.
     */
    protected abstract void onLoggedOut();

    /*
     * Eşzamanlama hatası karşılaştı
     */
    protected abstract void onSyncError(String message);

    /*
     * tüm eşitleme başladı
     */
    protected abstract void onSyncStarted();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // While a sync is running, a back press is swallowed and a wait message is shown instead,
        // so the screen cannot close before onSyncFinished.
        if (!syncInProgress)
            super.onBackPressed();
        else
            Toast.makeText(this, R.string.text_please_vait_sync, Toast.LENGTH_SHORT).show();
    }

    /*
     * Send login request, then synchronize on success
     */
    protected void login(final String user, final String pass) {
        // Without a network, nothing starts and none of the hooks is called.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.error_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseHelper db = new DatabaseHelper(this);

        api = new InsectramApi(this);

        // onResult(true) saves the credentials through PreferencesHelper and chains straight into
        // sync(true). A false result or a message ends in onSyncError. Each path clears
        // loginInProgress.
        LoginTask task = new LoginTask(user, pass, RequestQueueManager.getInstance(this), db, api, null, new SyncCallback() {
            @Override
            public void onResult(Boolean isFinished) {
                loginInProgress = false;

                if (isFinished) {
                    PreferencesHelper helper = new PreferencesHelper(getBaseContext());
                    helper.saveLastLogin(user, pass);

                    sync(true);
                } else {
                    onSyncError("Error while login");
                }
            }

            @Override
            public void onMessage(String message) {
                new ErrorReporter(getApplicationContext()).reportError("[LoginReq]" + message);

                onSyncError(message);
                loginInProgress = false;
            }

            @Override
            public void onLogout() {
                onLoggedOut();
                loginInProgress = false;
            }
        });

        new Thread(task).start();
        loginInProgress = true;
    }

    /*
     * Sync with Server all data
     */
    protected void sync(boolean isLogin) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.error_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        // A second call during a running sync is refused with a toast and changes nothing.
        if (syncInProgress) {
            Toast.makeText(this, R.string.text_please_vait_sync, Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseHelper db = new DatabaseHelper(this);
        // Every task's auth token comes from the user stored in the database. With no user, the
        // call returns after logging, before any flag is set or onSyncStarted is called.
        User user = db.getUser();

        if (user == null) {
            Log.e(TAG, "User doesn't login, Please call sendLoginRequest() first!");
            return;
        }

        // login passes true here, which tells the tasks below that this sync follows a fresh
        // login.
        loginInProgress = isLogin;
        syncInProgress = true;

        String auth = user.getAuth();

        // After login, the api it created is reused. A later sync builds a new one, because
        // dispatchSyncResults sets it to null.
        if (api == null)
            api = new InsectramApi(this);

        workorderSyncResult = null;
        conformitySyncResult = null;
        typesSyncResult = null;
        medsSyncResult = null;

        onSyncStarted();

        // Only UserDataTask and ConformitySyncTask get the login flag. ConformitySyncTask receives
        // the database field rather than the local db instance.
        UserDataTask userDataTask = new UserDataTask(syncManager, db, RequestQueueManager.getInstance(this), api, auth, loginInProgress, new SyncCallback() {
            @Override
            public void onResult(Boolean isFinished) {
                workorderSyncResult = isFinished;

                dispatchSyncResults();
            }

            @Override
            public void onLogout() {
                onLoggedOut();
            }

            @Override
            public void onMessage(String message) {
                // onMessage only shows a toast and, when online, reports the text. It does not set
                // the result field, so completion still depends on the task calling onResult.
                Toast.makeText(getApplicationContext(), "2131624034 " + message, Toast.LENGTH_SHORT).show();

                if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                    new ErrorReporter(getApplicationContext()).reportError(requestTag + " - " + message);
            }
        });

        ConformitySyncTask conformitySyncTask = new ConformitySyncTask(database, RequestQueueManager.getInstance(this), api, auth, loginInProgress, new SyncCallback() {
            @Override
            public void onResult(Boolean isFinished) {
                conformitySyncResult = isFinished;
                dispatchSyncResults();
            }

            @Override
            public void onLogout() {
                onLoggedOut();
            }

            @Override
            public void onMessage(String message) {
                Toast.makeText(getApplicationContext(), "2131624034 " + message, Toast.LENGTH_SHORT).show();

                if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                    new ErrorReporter(getApplicationContext()).reportError(requestTag + " - " + message);
            }
        });

        NonConformityTypeTask nonConformityTypeTask = new NonConformityTypeTask(syncManager, RequestQueueManager.getInstance(this), api, auth, new SyncCallback() {
            @Override
            public void onResult(Boolean isFinished) {
                typesSyncResult = isFinished;

                dispatchSyncResults();
            }

            @Override
            public void onLogout() {
                onLoggedOut();
            }

            @Override
            public void onMessage(String message) {
                Toast.makeText(getApplicationContext(), "2131624034 " + message, Toast.LENGTH_SHORT).show();

                if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                    new ErrorReporter(getApplicationContext()).reportError(requestTag + " - " + message);
            }
        });



        MedsTask medsTask = new MedsTask(syncManager, RequestQueueManager.getInstance(this), api, auth, new SyncCallback() {
            @Override
            public void onResult(Boolean isFinished) {
                medsSyncResult = isFinished;
                dispatchSyncResults();
            }

            @Override
            public void onLogout() {
                onLoggedOut();
            }

            @Override
            public void onMessage(String message) {
                Toast.makeText(getApplicationContext(), "2131624034 " + message, Toast.LENGTH_SHORT).show();

                if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                    new ErrorReporter(getApplicationContext()).reportError(requestTag + " - " + message);
            }
        });

        // The four tasks run in parallel. The order in which they finish doesn't matter, because
        // each writes only its own field.
        new Thread(userDataTask).start();
        new Thread(conformitySyncTask).start();
        new Thread(nonConformityTypeTask).start();
        new Thread(medsTask).start();
    }

    /*
     * Check if all sync tasks are completed
     */
    private void dispatchSyncResults() {
        // Each task's onResult calls this, and only the call that finds the last field filled
        // triggers onSyncFinished. Example: if conformity, types and meds have already reported
        // true and user data then reports false, onSyncFinished receives (false, true, true,
        // true).
        if (workorderSyncResult != null &&
                conformitySyncResult != null &&
                typesSyncResult != null &&
                medsSyncResult != null) {
            syncInProgress = false;
            onSyncFinished(workorderSyncResult, conformitySyncResult, typesSyncResult, medsSyncResult);

            // Dropping api makes the next sync build a fresh InsectramApi.
            api = null;
        }
    }
}
