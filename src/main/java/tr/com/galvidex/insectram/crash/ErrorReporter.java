/*
 * Posts an error description to the server using the stored user's auth value, wrapping the cause
 * with the current time and device build fields. The same instance serves as both the Volley
 * success and error listener, and each of those only logs.
 */
package tr.com.galvidex.insectram.crash;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.model.User;
import tr.com.galvidex.insectram.network.InsectramApi;
import tr.com.galvidex.insectram.network.RequestQueueManager;
import tr.com.galvidex.insectram.util.TimeUtils;

public class ErrorReporter implements Response.ErrorListener, Response.Listener<String> {
    private static final String TAG = "ErrorReporter";
    private Context context;

    public ErrorReporter(Context context) {
        this.context = context;
    }

    /**
     * Builds the text with unquoted names, escaping only the cause, then parses and reserializes
     * it so the post body is standard JSON. If the parse fails, the method returns an empty
     * string, and that empty string is what reportError posts.
     */
    private String buildErrorJson(String errorCause) {
        StringBuilder errorObject = new StringBuilder();
        // the cause may itself hold quotes, so it is escaped as a JSON string
        errorObject.append("{").
                append("error_cause:").append(JSONObject.quote(errorCause)).append(",").
                append("time:").append("\"").append(TimeUtils.currentTime()).append("\"").append(',').append("Brand: ").append("\"").append(Build.BRAND).append("\"").append(',').
                append("Device: ").append("\"").append(Build.DEVICE).append("\"").append(',').append("Model: ").append("\"").append(Build.MODEL).append("\"").append(',').
                append("Product: ").append("\"").append(Build.PRODUCT).append("\"").append(",").append("Release: ").
                append("\"").append("1.9.3").append("\"").append(',').
                append("Incremental: ").append("\"").append(Build.VERSION.INCREMENTAL).append("\"").
                append("}");

        try {
            JSONObject errObj = new JSONObject(errorObject.toString());
            return errObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error while sending error msg to server.");
    }

    @Override
    public void onResponse(String response) {
        logSuccess(response);
    }

    /**
     * Needs a stored user for the auth value; with none, the report is only logged and dropped.
     * The request is added to the shared queue and sent asynchronously, so this method returns
     * before any response arrives.
     */
    public void reportError(String errorCause) {
        User user = new DatabaseHelper(context).getUser();
        if (user != null) {
            StringRequest request = new InsectramApi(context).postErrors(user.getAuth(), buildErrorJson(errorCause), this, this);
            RequestQueueManager.getInstance(context).addToRequestQueue(request);
        } else {
            Log.e(TAG, "Error while posting error. User is null");
        }
    }

    public void logSuccess(String response) {
        Log.i(TAG, "Send error message to server successful");
    }

}
