package tr.com.galvidex.insectram.network.tasks;

import android.util.Log;

import com.a.a.a.l;
import com.a.a.p;
import com.a.a.u;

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
        l request = api.getMeds(authorization, new p.b<JSONObject>() {
            @Override
            public void a(JSONObject response) {
                Object[] data = parseResponse(response, true);
                if ((boolean) data[0]) {
                    JSONArray jsonArray = (JSONArray) data[2];
                    store.saveNonConformityInsecticides(jsonArray);
                    success = true;
                } else {
                    Log.e(TAG, "Error while getting Meds Data : " + data[1]);
                    callback.onMessage("Error while getting Meds Data : " + data[1]);
                }

                callback.onResult(success);
            }
        }, new p.a() {
            @Override
            public void a(u error) {
                Log.e(TAG, "Error while getting Meds Data : " + error.getMessage());
                callback.onMessage("Error while getting Meds Data : " + error.getMessage());
                callback.onResult(success);
            }
        });
        requestManager.getRequestQueue().a(request);
    }

    @Override

    public void run() {
        fetchMeds();
    }
}
