/*
 * Top of the firm, client, branch and department tree. fromJson builds the whole tree from one
 * firm object, and toString writes it back as nested text that PreferencesHelper.saveCompanies
 * stores.
 */
package tr.com.galvidex.insectram.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Firm implements Serializable, Entity {
    private static final String TAG = "Firm";
    private int id;
    private String name;

    /**
     * Never null; fromJson appends to it.
     */
    private List<Client> clients = new ArrayList<>();

    @Override
    public int getId() {
        return id;
    }

    /**
     * Id and name are read in one try, and the clients array is read on its own, so clients still
     * load when the id or name fail. Each Client gets this firm's id, though a firmid key in its
     * JSON overrides it. A second call appends the clients again.
     */
    public Firm fromJson(JSONObject json) {
        try {
            this.id = json.getInt("id");
            this.name = json.getString("name");
        } catch (JSONException e) {
            Log.e(TAG, "Error while getting id or name " + e.getMessage());
        }

        try {
            JSONArray clientsJson = json.getJSONArray("clients");
            for (int i = 0; i < clientsJson.length(); i++) {
                this.clients.add(new Client(this.id).fromJson(clientsJson.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while getting clients array " + e.getMessage());
        }

        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<Client> getClients() {
        return clients;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{").append("id").append(":").append(this.id).append(", ").
                append("name").append(":").append("\"").append(this.name).append("\"").append(", ").
                append("clients").append(":").append("[");

        if (this.clients != null && this.clients.size() != 0) {

            for (Client client : this.clients) {
                stringBuilder.append(client.toString());
                stringBuilder.append(",");
            }

            // Trims the comma after the last client, so "[{c1},{c2}," becomes "[{c1},{c2}".
            String tempClients = stringBuilder.toString();
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(tempClients.substring(0, tempClients.length() - 1));
        }

        stringBuilder.append("]}");

        return stringBuilder.toString();
    }
}
