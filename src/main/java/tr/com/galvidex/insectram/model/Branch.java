/*
 * Holds one branch of a client and its departments. fromJson fills it from server JSON, and
 * toString writes it back as JSON-like text, which Client.toString nests when the firm tree is
 * saved.
 */
package tr.com.galvidex.insectram.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Branch implements Serializable, Entity {
    private static final String TAG = "Branch";
    private int id;
    private int firmId;
    private String name;
    private String title;

    /**
     * Created empty so that fromJson can append to it straight away.
     */
    private List<Department> departments = new ArrayList<>();

    /**
     * Client passes its own id as this argument.
     */
    public Branch(int firmId) {
        this.firmId = firmId;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Each group of fields is read in its own try, so a missing name or title still lets the
     * departments load, and a missing id leaves it at 0. The id is read first because every
     * Department is created with it. Calling fromJson twice appends the departments again.
     */
    public Branch fromJson(JSONObject json) {
        try {
            this.id = json.getInt("id");
        } catch (JSONException e) {
            Log.e(TAG, "Error while getting id " + e.getMessage());
        }

        try {
            this.name = json.getString("name");
            this.title = json.getString("title");
        } catch (JSONException e) {
            Log.e(TAG, "Error while getting strings " + e.getMessage());
        }

        try {
            JSONArray departmantsJson = json.getJSONArray("departments");
            for (int i = 0; i < departmantsJson.length(); i++) {
                this.departments.add(new Department(id).fromJson(departmantsJson.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while getting depertmants array " + e.getMessage());
        }

        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<Department> getDepartments() {
        return departments;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{").append("id").append(":").append(this.id).append(", ").
                append("name").append(":").append("\"").append(this.name).append("\"").append(", ").
                append("title").append(":").append("\"").append(this.title).append("\"").append(", ").
                append("departments").append(":").append("[");

        if (this.departments != null && this.departments.size() != 0) {

            for (Department departmant : this.departments) {
                stringBuilder.append(departmant.toString());
                stringBuilder.append(",");
            }

            // Drops the trailing comma by copying the text, clearing the builder and putting back
            // all but the last character, so "...[{a},{b}," becomes "...[{a},{b}". An empty list
            // skips this and keeps the opening bracket.
            String tempDepartments = stringBuilder.toString();
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(tempDepartments.substring(0, tempDepartments.length() - 1));
        }
        stringBuilder.append("]}");

        return stringBuilder.toString();
    }
}
