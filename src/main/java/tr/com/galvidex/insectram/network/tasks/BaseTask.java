/*
 * Base for the network tasks. It holds the queue manager, the API builder, the token and the
 * callback. Its success flag is set by each subclass's response listener, which then reports it
 * through SyncCallback.onResult.
 */
package tr.com.galvidex.insectram.network.tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.galvidex.insectram.network.InsectramApi;
import tr.com.galvidex.insectram.network.RequestQueueManager;

public abstract class BaseTask implements Runnable {
    protected static final String TAG = "BaseTask";
    protected SyncCallback callback;
    protected String authorization;
    protected InsectramApi api;
    protected RequestQueueManager requestManager;
    protected boolean success = false;

    public BaseTask(RequestQueueManager requestManager, InsectramApi api, String authorization, SyncCallback callback) {
        this.callback = callback;
        this.authorization = authorization;
        this.api = api;
        this.requestManager = requestManager;
    }

    /**
     * Returns {Boolean success, String message, data}, where data is a JSONArray when array is
     * true and a JSONObject otherwise. Keys are read in the order success, error, data, and any
     * missing key forces success to false. The message falls back to "json parse error" only when
     * error was not read. For example, {success:true, error:"none", data:[...]} with array=false
     * fails on data and gives {false, "none", null}.
     */
    protected Object[] parseResponse(JSONObject response, boolean array) {
        String message = null;
        boolean success = false;
        JSONArray jArray = null;
        JSONObject jObj = null;

        try {
            success = response.getBoolean("success");
            message = response.getString("error");
            if (array) {
                jArray = response.getJSONArray("data");
            } else {
                jObj = response.getJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (message == null)
                message = "json parse error";
        }

        if (array)
            return new Object[]{success, message, jArray};
        else
            return new Object[]{success, message, jObj};
    }
}
