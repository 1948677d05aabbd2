/*
 * Logs in with a username and password. run only enqueues the login request and returns; the
 * listener stores the returned user and reports the outcome through the callback.
 */
package tr.com.galvidex.insectram.network.tasks;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.model.User;
import tr.com.galvidex.insectram.network.InsectramApi;
import tr.com.galvidex.insectram.network.RequestQueueManager;

/**
 * Kullanici adi ve sifre ile giris yapar, donen kullaniciyi veritabanina kaydeder.
 * */
public class LoginTask extends BaseTask {
    private String username;
    private String password;
    private DatabaseHelper store;

    public LoginTask(String username, String password, RequestQueueManager requestManager, DatabaseHelper store, InsectramApi api, String authorization, SyncCallback callback) {
        super(requestManager, api, authorization, callback);
        this.username = username;
        this.password = password;
        this.store = store;
    }

    private void login() {
        // The authorization passed to the base class is not used here; login sends the credentials
        // in the query and no AUTHORIZATION header.
        JsonObjectRequest request = api.login(username, password, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Expects data to be a JSON object. A server-side failure shows the server's error
                // text, and a user that parseJson cannot build shows "Json Parse Error"; both end
                // in onResult(false).
                Object[] data = parseResponse(response, false);
                if ((boolean) data[0]) {
                    User temp = new User().parseJson((JSONObject) data[2]);
                    if (temp != null) {
                        store.insertUser(temp);
                        success = true;
                    } else {
                        callback.onMessage("Json Parse Error");
                    }
                } else {
                    callback.onMessage((String) data[1]);
                }

                callback.onResult(success);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // error.getMessage() may be null and is passed on as is; onResult then reports
                // false, since success is set only in the response path.
                callback.onMessage(error.getMessage());
                callback.onResult(success);
            }
        });
        requestManager.getRequestQueue().add(request);
    }

    @Override
    public void run() {
        login();
    }
}
