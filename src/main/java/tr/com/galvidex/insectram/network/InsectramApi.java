package tr.com.galvidex.insectram.network;

import android.content.Context;

import com.a.a.a.l;
import com.a.a.a.o;
import com.a.a.e;
import com.a.a.p;
import com.a.a.v;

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

    private static final String TAG = "a";

    private String deviceId = "";
    private String baseUrl = "";
    private String language = "";

    public InsectramApi(Context context) {
        PreferencesHelper preferences = new PreferencesHelper(context);
        deviceId = preferences.getUniqueId();
        baseUrl = preferences.isDevelopMode() ? "https://dev.service.example" : "https://service.example";

        try {
            language = Locale.getDefault().getLanguage();
        } catch (RuntimeException e) {

            language = "tr";
        }
    }


    private String buildUrl(String path) {
        String builder = path +
                "deviceid=" +
                deviceId +
                "&lang="+language;
        return builder;
    }

    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public l getInsectramPackage(final String authorization, p.b<JSONObject> response, p.a errorListener) {
        String server = buildUrl(baseUrl+ "/api/Insectrampackage?");

        final Map<String, String> headers = new HashMap<>();
        headers.put("AUTHORIZATION", authorization);


        l postRequest = new l(1, server, null, response, errorListener) {
            @Override
            public Map<String, String> g() {
                return headers;
            }
        };
        postRequest.a(new e(999000, 1, 1.0F));

        return postRequest;
    }

    public l login(String username, String password, p.b<JSONObject> response, p.a errorListener) {
        String url = buildUrl(baseUrl + "/api/login/?u=" + encodeQueryValue(username) + "&p=" + encodeQueryValue(password) + "&");

        l getRequest = new l(0, url, null, response, errorListener);

        getRequest.a(new e(999000, 1, 1.0F));

        return getRequest;

    }

    public o addConformity(final String authorization, final JSONObject body, p.b<String> response, p.a errorListener) {
        String url = buildUrl(baseUrl+ "/api/addconformity?");

        o request = new o(1, url, response, errorListener) {
            @Override
            public Map<String, String> g() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("AUTHORIZATION", authorization);

                return headers;
            }

            @Override
            public String n() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] o() {
                return body.toString().getBytes();
            }
        };

        request.a(new e(999000, 1, 1.0F));

        return request;
    }

    public void setDevelopmentMode(boolean developmentMode) {
        baseUrl = developmentMode ? "https://dev.service.example" : "https://service.example";
    }

    public l getConformities(final String authorization, p.b<JSONObject> response, p.a errorListener) {
        String url = buildUrl(baseUrl+  "/api/conformities?");
        final Map<String, String> headers = new HashMap<>();
        headers.put("AUTHORIZATION", authorization);
        headers.put("LANGUAGE", Locale.getDefault().getDisplayLanguage());

        l request = new l(0, url, null, response, errorListener) {
            @Override
            public Map<String, String> g() {
                return headers;
            }
        };

        request.a(new e(999000, 1, 1.0F));

        return request;
    }

    public o postPackage(final String authorization, final String body, p.b<String> response, p.a errorListener) {
        String url = buildUrl(baseUrl + "/api/Package?");

        o request = new o(1, url, response, errorListener) {

            @Override
            public String n() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] o() {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    v.d("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> g() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("AUTHORIZATION", authorization);
                return headers;
            }
        };

        request.a(new e(999000, 1, 1.0F));

        return request;
    }

    public o closeConformity(final String authorization, final JSONObject body, p.b<String> response, p.a errorListener) {
        String url = buildUrl(baseUrl + "/api/closeconformity?");

        o request = new o(1, url, response, errorListener) {

            @Override
            public Map<String, String> g() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("AUTHORIZATION", authorization);
                return headers;
            }

            @Override
            public String n() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] o() {
                return body.toString().getBytes();
            }
        };

        request.a(new e(999000, 1, 1.0F));

        return request;
    }

    public l getNonconformityTypes(final String authorization, p.b<JSONObject> response, p.a errorListener) {
        String server = buildUrl(baseUrl + "/api/Nonconformitytypes?");


        final Map<String, String> headers = new HashMap<>();
        headers.put("AUTHORIZATION", authorization);
        headers.put("LANGUAGE",Locale.getDefault().getDisplayLanguage());


        l postRequest = new l(1, server, null, response, errorListener) {
            @Override
            public Map<String, String> g() {

                return headers;
            }
        };

        postRequest.a(new e(999000, 1, 1.0F));

        return postRequest;
    }

    public o postErrors(final String authorization, final String body, p.b<String> response, p.a errorListener) {
        String server = buildUrl(baseUrl + "/api/Errors?");


        o error = new o(1, server, response, errorListener) {
            @Override
            public Map<String, String> g() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("AUTHORIZATION", authorization);

                return headers;
            }

            @Override
            public String n() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] o() {
                return body.getBytes();
            }
        };
        error.a(new e(999000, 1, 1.0F));

        return error;
    }

    public l getMeds(final String authorization, p.b<JSONObject> response, p.a errorListener) {
        String server = buildUrl(baseUrl + "/api/Getmeds?");
        final Map<String, String> headers = new HashMap<>();
        headers.put("AUTHORIZATION", authorization);


        l postRequest = new l(1, server, null, response, errorListener) {
            @Override
            public Map<String, String> g() {

                return headers;
            }
        };

        postRequest.a(new e(999000, 1, 1.0F));

        return postRequest;
    }

}
