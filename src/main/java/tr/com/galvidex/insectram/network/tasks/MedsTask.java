/*
 * Fetches the medicine list when run is called. The request is enqueued, and its listener saves
 * the returned array through PreferencesHelper and then reports through the callback.
 */
package tr.com.galvidex.insectram.network.tasks;

import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.com.galvidex.insectram.database.PreferencesHelper;
import tr.com.galvidex.insectram.network.InsectramApi;
import tr.com.galvidex.insectram.network.RequestQueueManager;

/**
 * Ilac listesini servisten ceker ve kaydeder.
 */

public class MedsTask extends BaseTask {
    private PreferencesHelper store;

    public MedsTask(PreferencesHelper store, RequestQueueManager requestManager, InsectramApi api, String authorization, SyncCallback callback) {
        super(requestManager, api, authorization, callback);
        this.store = store;
    }

    private void fetchMeds() {
        JsonObjectRequest request = api.getMeds(authorization, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The data key must hold an array; on a parse failure or a server failure nothing
                // is saved.
                Object[] data = parseResponse(response, true);
                if ((boolean) data[0]) {
                    JSONArray jsonArray = (JSONArray) data[2];
                    store.saveNonConformityInsecticides(jsonArray);
                    success = true;
                } else {
                    Log.e(TAG, "Error while getting Meds Data : " + data[1]);
                    callback.onMessage("Error while getting Meds Data : " + data[1]);
                }

                // Called once for every answer, with true only when the array was saved.
                callback.onResult(success);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while getting Meds Data : " + error.getMessage());
                callback.onMessage("Error while getting Meds Data : " + error.getMessage());
                // success is still false here, since only the response listener sets it.
                callback.onResult(success);
            }
        });
        // getRequestQueue().add does the same as addToRequestQueue; the listener runs later on
        // Volley's delivery thread.
        requestManager.getRequestQueue().add(request);
    }

    @Override

    public void run() {
        fetchMeds();
    }
}
