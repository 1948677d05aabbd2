/*
 * Holds one client of a firm and its branches. fromJson builds the Branch objects from the
 * clientsbranchs array, and toString writes the same keys back so the saved firm tree can be
 * parsed again.
 */
package tr.com.galvidex.insectram.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Client implements Serializable, Entity {
    private static final String TAG = "Client";
    private int id;
    private String name;
    /**
     * Starts empty, so toString writes "" rather than null when the JSON had no name or title.
     */
    private String title = "";

    private int firmId;
    private List<Branch> branches = new ArrayList<>();

    public Client(int firmId) {
        this.firmId = firmId;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * The firmid key, when present, replaces the value given to the constructor. Name and title
     * share one try, so a missing name also leaves the title unset. Branches are built after the
     * id is read, and each receives this client's id.
     */
    public Client fromJson(JSONObject json) {
        try {
            this.id = json.getInt("id");
        } catch (JSONException e) {
            Log.e(TAG, "Error getting id" + e.getMessage());
        }

        try {
            this.firmId = json.getInt("firmid");
        } catch (JSONException e) {
            Log.e(TAG, "Error getting companyID" + e.getMessage());
        }

        try {
            this.name = json.getString("name");
            this.title = json.getString("title");
        } catch (JSONException e) {
            Log.e(TAG, "Error getting strings " + e.getMessage());
        }

        try {
            JSONArray branchesJson = json.getJSONArray("clientsbranchs");
            for (int i = 0; i < branchesJson.length(); i++) {
                this.branches.add(new Branch(this.id).fromJson(branchesJson.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while getting branchs array " + e.getMessage());
        }

        return this;
    }

    @Override
    public String getName() {
        // toString writes a null name as the text null in quotes, so after a save and reload the
        // name comes back as the string "null". Both forms are shown as empty.
        if (name == null || name.equals("null")) {
            return "";
        }

        return name;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{").append("id").append(":").append(this.id).append(", ").
                append("name").append(":").append("\"").append(this.name).append("\"").append(", ").
                append("title").append(":").append("\"").append(this.title).append("\"").append(", ").
                append("firmid").append(":").append(this.firmId).append(", ").
                append("clientsbranchs").append(":").append("[");

        if (this.branches != null && this.branches.size() != 0) {

            for (Branch branch : branches) {
                stringBuilder.append(branch.toString());
                stringBuilder.append(",");
            }

            // Cuts the comma after the last branch, so "[{b1},{b2}," becomes "[{b1},{b2}".
            String tempbranches = stringBuilder.toString();
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(tempbranches.substring(0, tempbranches.length() - 1));
        }
        stringBuilder.append("]}");

        return stringBuilder.toString();
    }
}
