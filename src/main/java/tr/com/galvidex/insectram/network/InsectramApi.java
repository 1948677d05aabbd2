/*
 * Builds the Volley requests for each service endpoint but does not send them; callers add the
 * returned request to a queue. The constructor reads the device id and the develop-mode flag from
 * PreferencesHelper and takes the language code from the default locale. buildUrl appends the
 * device id and language to every endpoint path as query parameters. Every request gets the same
 * retry policy, and the authorized ones send the caller's token in an AUTHORIZATION header. JSON
 * answers go to a Response.Listener<JSONObject> and plain-text answers to a
 * Response.Listener<String>.
 */
package tr.com.galvidex.insectram.network;

import android.content.Context;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import tr.com.galvidex.insectram.database.PreferencesHelper;

/**
 * InsectramApi , sunucuya gonderilecek istekleri olusturur.
 */

public final class InsectramApi {


    /**
     * Read once in the constructor and kept for the object's life.
     */
    private String deviceId = "";
    /**
     * Chosen from the develop-mode flag at construction and replaced only by setDevelopmentMode.
     * Each endpoint method reads it when it builds its URL, so a switch affects only requests
     * built afterwards.
     */
    private String baseUrl = "";
    private String language = "";

    public InsectramApi(Context context) {
        PreferencesHelper preferences = new PreferencesHelper(context);
        deviceId = preferences.getUniqueId();
        baseUrl = address(preferences.isDevelopMode());

        try {
            // ISO language code of the default locale, such as "en", sent as the lang query
            // parameter; if the lookup throws, "tr" is used instead.
            language = Locale.getDefault().getLanguage();
        } catch (RuntimeException e) {

            language = "tr";
        }
    }


    /**
     * The API address; the system properties insectram.url and insectram.developUrl point it
     * elsewhere.
     */
    private static String address(boolean developmentMode) {
        // A system property, when set, takes precedence over the built-in default;
        // System.getProperty returns the second argument only when the key is absent.
        return developmentMode ? System.getProperty("insectram.developUrl", "https://dev.service.example")
                : System.getProperty("insectram.url", "https://service.example");
    }

    private String buildUrl(String path) {
        // Plain concatenation: the path must already end in "?" or "&", and deviceId and language
        // go in unencoded. For example, "/api/Getmeds?" with id "abc" and language "en" yields
        // "/api/Getmeds?deviceid=abc&lang=en" after the base address.
        return path +
                "deviceid=" +
                deviceId +
                "&lang="+language;
    }

    private static String encodeQueryValue(String value) {
        try {
            // String.valueOf turns a null value into the text "null" before encoding; spaces
            // become "+", so "a b" is sent as "a+b".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; wrapping it in an unchecked exception means callers need not handle it.
            throw new IllegalStateException(e);
        }
    }

    public JsonObjectRequest getInsectramPackage(final String authorization, Response.Listener<JSONObject> response, Response.ErrorListener errorListener) {
        String server = buildUrl(baseUrl+ "/api/Insectrampackage?");

        final Map<String, String> headers = new HashMap<>();
        headers.put("AUTHORIZATION", authorization);


        // POST with a null JSON body, so only the URL and headers carry data; the header map is
        // built once above and returned on every getHeaders call.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, server, null, response, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        // 999000 ms is the initial timeout for each attempt, about 16.6 minutes, with Volley's
        // default retry count and backoff multiplier; every other endpoint here uses the same
        // policy.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(999000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return postRequest;
    }

    public JsonObjectRequest login(String username, String password, Response.Listener<JSONObject> response, Response.ErrorListener errorListener) {
        // The path ends with "&" so that buildUrl's deviceid parameter joins the query after the
        // encoded u and p values.
        String url = buildUrl(baseUrl + "/api/login/?u=" + encodeQueryValue(username) + "&p=" + encodeQueryValue(password) + "&");

        // GET with no body and no custom headers; the credentials travel only in the query string.
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, response, errorListener);

        getRequest.setRetryPolicy(new DefaultRetryPolicy(999000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return getRequest;

    }

    public StringRequest addConformity(final String authorization, final JSONObject body, Response.Listener<String> response, Response.ErrorListener errorListener) {
        String url = buildUrl(baseUrl+ "/api/addconformity?");

        // StringRequest hands the raw response text to the listener, so callers look for marker
        // text in it rather than parsing JSON.
        StringRequest request = new StringRequest(Request.Method.POST, url, response, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // A new map is built on each call from the captured authorization value.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("AUTHORIZATION", authorization);

                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // The JSONObject's text form is the whole body; body must not be null, or this
                // call throws when Volley writes the request.
                return body.toString().getBytes();
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(999000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public void setDevelopmentMode(boolean developmentMode) {
        // Recomputes only the base address; requests already built keep the URL they were given.
        baseUrl = address(developmentMode);
    }

    public JsonObjectRequest getConformities(final String authorization, Response.Listener<JSONObject> response, Response.ErrorListener errorListener) {
        String url = buildUrl(baseUrl+  "/api/conformities?");
        final Map<String, String> headers = new HashMap<>();
        headers.put("AUTHORIZATION", authorization);
        // getDisplayLanguage gives the language's name in the default locale, such as "English",
        // while the lang query parameter carries the code, such as "en".
        headers.put("LANGUAGE", Locale.getDefault().getDisplayLanguage());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(999000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public StringRequest postPackage(final String authorization, final String body, Response.Listener<String> response, Response.ErrorListener errorListener) {
        String url = buildUrl(baseUrl + "/api/Package?");

        StringRequest request = new StringRequest(Request.Method.POST, url, response, errorListener) {

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    // A null body yields a null byte array, and Volley then sends the POST without
                    // a body; otherwise the string is encoded as UTF-8.
                    return body == null ? null : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("AUTHORIZATION", authorization);
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(999000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public StringRequest closeConformity(final String authorization, final JSONObject body, Response.Listener<String> response, Response.ErrorListener errorListener) {
        String url = buildUrl(baseUrl + "/api/closeconformity?");

        StringRequest request = new StringRequest(Request.Method.POST, url, response, errorListener) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("AUTHORIZATION", authorization);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body.toString().getBytes();
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(999000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public JsonObjectRequest getNonconformityTypes(final String authorization, Response.Listener<JSONObject> response, Response.ErrorListener errorListener) {
        String server = buildUrl(baseUrl + "/api/Nonconformitytypes?");


        final Map<String, String> headers = new HashMap<>();
        headers.put("AUTHORIZATION", authorization);
        headers.put("LANGUAGE",Locale.getDefault().getDisplayLanguage());


        // POST with no body; the LANGUAGE header carries the display name of the language, as in
        // getConformities.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, server, null, response, errorListener) {
            @Override
            public Map<String, String> getHeaders() {

                return headers;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(999000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return postRequest;
    }

    public StringRequest postErrors(final String authorization, final String body, Response.Listener<String> response, Response.ErrorListener errorListener) {
        String server = buildUrl(baseUrl + "/api/Errors?");


        StringRequest error = new StringRequest(Request.Method.POST, server, response, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("AUTHORIZATION", authorization);

                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // The given string is sent as is; body must not be null here, unlike postPackage,
                // which handles null.
                return body.getBytes();
            }
        };
        error.setRetryPolicy(new DefaultRetryPolicy(999000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return error;
    }

    public JsonObjectRequest getMeds(final String authorization, Response.Listener<JSONObject> response, Response.ErrorListener errorListener) {
        String server = buildUrl(baseUrl + "/api/Getmeds?");
        final Map<String, String> headers = new HashMap<>();
        headers.put("AUTHORIZATION", authorization);


        // Like getInsectramPackage: a POST with no body whose only extra header is the token.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, server, null, response, errorListener) {
            @Override
            public Map<String, String> getHeaders() {

                return headers;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(999000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return postRequest;
    }

}
