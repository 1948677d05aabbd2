/*
 * Uploads local non-conformity reports, then downloads the server's list and reports one result
 * through the callback. run posts new reports through addConformity, then changed ones through
 * closeConformity, one request at a time. For each one it sets isPosting, enqueues the request,
 * and spins until a response or error listener clears the flag. After the last upload is answered
 * it calls fetchConformities, whose listener stores each received report and reports success only
 * if the fetch worked and finished is true. run must be called on a thread other than the one
 * Volley delivers answers on, or the spin loops never end.
 */
package tr.com.galvidex.insectram.network.tasks;

import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.model.InsectReport;
import tr.com.galvidex.insectram.network.InsectramApi;
import tr.com.galvidex.insectram.network.RequestQueueManager;

/**
 * Gonderilmemis uygunsuzluklari sirayla servise gonderir, her gonderim bir oncekinin bitmesini bekler.
 * Servis "Eklendi" donerse tablodaki kaydin durumu degistirilir. Gonderim bitince uygunsuzluklar servisten cekilir.
 */

public class ConformitySyncTask extends BaseTask {
    /**
     * True when uploads are skipped, when there are no changed reports to post, or when no
     * unsynced reports remain after the last close answer; fetchConformities reads it to decide
     * the final result.
     */
    private boolean finished = false;
    private DatabaseHelper database;
    /**
     * Volatile because the listeners clear it on Volley's delivery thread while run spins on it on
     * another thread.
     */
    private volatile boolean isPosting = false;
    private boolean skipUpload;

    public ConformitySyncTask(DatabaseHelper database, RequestQueueManager requestManager, InsectramApi api, String authorization, boolean skipUpload, SyncCallback callback) {
        super(requestManager, api, authorization, callback);
        this.database = database;
        this.skipUpload = skipUpload;
    }

    private void fetchConformities() {
        JsonObjectRequest request = api.getConformities(authorization, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Object[] data = parseResponse(response, true);
                if ((boolean) data[0]) {
                    JSONArray jsonArray = (JSONArray) data[2];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // An item that fails to parse is skipped with a stack trace; the others
                        // are still stored.
                        try {
                            JSONObject item = jsonArray.getJSONObject(i);
                            InsectReport report = new InsectReport();
                            report.setServerId(item.getInt("id"));
                            report.setClientName(item.getString("clientname"));
                            report.setDepartmentName(item.getString("departmentname"));
                            report.setSubDepartmentName(item.getString("subdepartmentname"));
                            report.setDefinition(item.getString("definition"));
                            report.setSuggestion(item.getString("suggestion"));
                            report.setState(item.getInt("status"));
                            report.setNumberId(item.getString("numberid"));
                            report.setDate(item.getString("date"));
                            database.insertNonConfirmity(report, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // A successful fetch alone is not enough: if one closed report was still
                    // unsynced after the last post, finished is false and onResult gets false.
                    success = finished;
                } else {
                    callback.onMessage("Error while getting non conformity data : " + data[1]);
                }

                callback.onResult(success);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while getting Meds Data : " + error.getMessage());
                // success is set only in the response listener, so a failed fetch reports false.
                callback.onResult(success);
            }
        });

        requestManager.getRequestQueue().add(request);
    }

    private void postConformity(final InsectReport report) {
        JSONObject object;
        try {
            // The report's toString output must be JSON text. If it is not, isPosting is cleared
            // so run moves to the next report, and this one stays unposted.
            object = new JSONObject(report.toString());
        } catch (JSONException e) {
            callback.onMessage("[PostConf]Bende json hatasi var");
            isPosting = false;
            return;
        }

        StringRequest request = api.addConformity(authorization, object, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only an answer containing this marker text marks the report synced; any other
                // answer leaves it for the next run.
                if (response.contains("Eklendi")) {
                    database.markNonConfirmitySynced(report.getLocalId());
                }
                isPosting = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.e(TAG, "Error while posting Confirmity Data : " + error.getMessage());
                callback.onMessage("Error while posting Confirmity Data : " + error.getMessage());
                isPosting = false;
            }
        });

        requestManager.addToRequestQueue(request);
    }

    private void postConformityUpdate(final InsectReport report, final boolean isLast) {
        JSONObject object;
        try {
            // Built as lenient JSON text with unquoted keys. For server id 12, state 2, no
            // follow-up date and a null note it reads {id:12, status:2, date:null,
            // comment:"null"}: a missing date becomes JSON null, while String.valueOf turns a null
            // note into the quoted text "null".
            String temp = "{id:" + report.getServerId() + ", status:" + report.getState() + ", date:" + (report.getFollowUpDate() == null ? null : JSONObject.quote(report.getFollowUpDate())) + ", comment:" + JSONObject.quote(String.valueOf(report.getNote())) + "}";
            object = new JSONObject(temp);
        } catch (JSONException e) {
            callback.onMessage("[PostConf]Bende json hatasi var");
            isPosting = false;
            return;
        }

        StringRequest request = api.closeConformity(authorization, object, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.contains("Eklendi")) {
                    database.markNonConfirmitySynced(report.getLocalId());
                }

                // Only the answer to the last update recounts unsynced reports; if that last
                // request errors or its JSON fails, finished stays false.
                if (isLast) {
                    long unsyncedConfirmities = database.countNonConfirmities(false);
                    finished = unsyncedConfirmities == 0;
                }
                isPosting = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.e(TAG, "Error while posting Confirmity Data : " + error.getMessage());
                callback.onMessage("Error while posting Confirmity Data : " + error.getMessage());
                isPosting = false;
            }
        });


        requestManager.addToRequestQueue(request);
    }

    @Override
    public void run() {
        if (!skipUpload) {
            // Reports to send as new records through addConformity.
            List<InsectReport> items = database.getNonConfirmities(true, false);
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    // Each iteration waits for the previous post to be answered, so requests reach
                    // the server in list order.
                    while (isPosting) {
                    }

                    // set before the post, so a quick answer cannot be overwritten
                    isPosting = true;
                    postConformity(items.get(i));
                }
            }

            // Reports to send as status updates through closeConformity; the last of these decides
            // finished.
            items = database.getNonConfirmities(false, true);
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    while (isPosting) {
                    }

                    boolean isLast = i == items.size() - 1;
                    isPosting = true;
                    postConformityUpdate(items.get(i), isLast);
                }
            } else
                finished = true;
        } else
            finished = true;

        // the last post is answered before the non-conformities are fetched
        while (isPosting) {
        }

        fetchConformities();
    }
}
