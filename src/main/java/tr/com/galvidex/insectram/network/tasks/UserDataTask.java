/*
 * Uploads the local work orders and then, if the upload was accepted, downloads the user's firms
 * and work orders. run posts the package while holding the task's own monitor and waits until a
 * response or error listener calls notify. It then reads sent to choose between fetchUserData and
 * reporting failure. fetchUserData merges the downloaded data into the stored user, syncs the work
 * orders into the database, saves the firms and then calls onResult once.
 */
package tr.com.galvidex.insectram.network.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.database.PreferencesHelper;
import tr.com.galvidex.insectram.model.User;
import tr.com.galvidex.insectram.model.WorkOrder;
import tr.com.galvidex.insectram.network.InsectramApi;
import tr.com.galvidex.insectram.network.RequestQueueManager;

/**
 *  Is emirlerini servise gonderir, ardindan giris yapmis kullanicinin verilerini servisten ceker.
 * */

public class UserDataTask extends BaseTask {
    private DatabaseHelper database;
    /**
     * The task object itself is the monitor: run waits on it, and the listeners on Volley's
     * delivery thread must hold it to call notify.
     */
    private final Runnable lock = this;
    private PreferencesHelper preferences;
    private boolean skipWorkOrders;
    /**
     * Written by the response listener before its synchronized notify and read by run after wait
     * returns, so the monitor passes the value across threads.
     */
    private boolean sent = false;

    public UserDataTask(PreferencesHelper preferences, DatabaseHelper database, RequestQueueManager requestManager, InsectramApi api, String authorization, boolean skipWorkOrders, SyncCallback callback) {
        super(requestManager, api, authorization, callback);
        this.preferences = preferences;
        this.database = database;
        this.skipWorkOrders = skipWorkOrders;
    }

    private void postWorkOrders() {
        List<WorkOrder> workOrders = database.getWorkOrdersWithMonitors(true);
        // Hand-built lenient JSON with unquoted keys, so each work order's toString must be a JSON
        // object. For two orders A and B the list reads [A,B, and the trailing comma is removed to
        // give [A,B]; with no orders it stays [].
        StringBuilder builder = new StringBuilder();
        builder.append("{Version_name:1.9.3");
        builder.append(",Workorders:[");
        if (workOrders != null && workOrders.size() > 0) {
            for (WorkOrder workOrder : workOrders) {
                builder.append(workOrder.toString());
                builder.append(',');
            }
            builder.deleteCharAt(builder.lastIndexOf(","));
        }
        builder.append("]}");

        try {
            // Parsing checks the text, and toString re-emits it with quoted keys before it becomes
            // the POST body.
            JSONObject object = new JSONObject(builder.toString());
            StringRequest stringRequest = api.postPackage(authorization, object.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The checks run in this order, so an answer containing both "true" and
                    // "logout" counts as sent.
                    if (response.contains("true")) {
                        sent = true;
                    } else if (response.contains("logout")) {
                        callback.onLogout();
                    } else {
                        callback.onMessage("[PostData]Server Response: " + response);
                    }

                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error while posting User Data : " + error.getMessage());
                    callback.onMessage("Server Hatasi. " + error.getMessage());

                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
            requestManager.addToRequestQueue(stringRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error while converting data json string ");
            callback.onMessage("[PostData]Bende json hatasi var");
        }
    }

    private void fetchUserData() {
        JsonObjectRequest request = api.getInsectramPackage(authorization, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                 Object[] data = parseResponse(response, false);
                if ((boolean) data[0]) {
                    User user = database.getUser();
                    // Fills the locally stored user rather than a new one, so getUser must return
                    // a user saved earlier, for example by LoginTask.
                    user.parseFirmsAndWorkOrders((JSONObject) data[2]);
                    database.syncWorkOrders(user.getWorkOrders());
                    preferences.saveCompanies(user.getFirms());
                    success = true;
                } else if(data[1].equals("logout"))
                    callback.onLogout();
                else
                    callback.onMessage((String) data[1]);

                // Reached on every answer, so a logout answer calls onLogout and then
                // onResult(false).
                callback.onResult(success);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With a null error nothing is reported and onResult is not called.
                if (error != null) {
                    // Hatanin nedeni yoksa hatanin kendi mesaji kullanilir
                    Throwable cause = error.getCause() != null ? error.getCause() : error;
                    Log.e(TAG, "Error while getting User Data : " + cause.getMessage());
                    callback.onMessage("Error while getting User Data : " + cause.getMessage());
                    callback.onResult(success);
                }
            }
        });

        requestManager.getRequestQueue().add(request);
    }

    @Override
    public void run() {
        if (!skipWorkOrders) {
            // posted while holding the lock, so the answer's notify cannot come before the wait
            synchronized (lock) {
                postWorkOrders();
                try {
                    // Released when a listener calls notify; sent is read below after that.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else
            sent = true;

        // True when the upload's answer contained "true" or when work orders were skipped.
        if (sent) {
            fetchUserData();
        } else {
            // the upload failed or was refused: its result reaches the main thread, as Volley's answers do
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(success);
                }
            });
        }
    }
}
