/*
 * Holds one department of a branch with its sub-departments. fromJson parses it from server JSON,
 * and toString writes it back as nested text for the saved firm tree.
 */
package tr.com.galvidex.insectram.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Department implements Serializable, Entity {
    private static final String TAG = "Department";
    protected String name;
    protected int id;
    /**
     * Holds the branch id from the constructor. It is passed on to each SubDepartment and is not
     * part of the toString output.
     */
    private int branchId;

    private List<SubDepartment> subDepartments = new ArrayList<>();

    public Department(int branchId) {
        this.branchId = branchId;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Id and name share one try, so a missing id also skips the name. Sub-departments are created
     * with the branch id and this department's id, so the id must be read first; a missing id
     * gives them 0. A second call appends the sub-departments again.
     */
    public Department fromJson(JSONObject json) {
        try {
            this.id = json.getInt("id");
            this.name = json.getString("name");
        } catch (JSONException e) {
            Log.e(TAG, "Error while getting id or name " + e.getMessage());
        }

        try {
            JSONArray subDepertmansJson = json.getJSONArray("subdepartments");
            for (int i = 0; i < subDepertmansJson.length(); i++) {
                this.subDepartments.add(new SubDepartment(branchId, id).parseSubDepartment(subDepertmansJson.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while getting sub depertmants array " + e.getMessage());
        }

        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<SubDepartment> getSubDepartments() {
        return subDepartments;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{").append("id").append(":").append(this.id).append(", ").
                append("name").append(":").append("\"").append(this.name).append("\"").append(", ").
                append("subdepartments").append(":").append("[");

        if (this.subDepartments != null && this.subDepartments.size() != 0) {
            for (SubDepartment sub : subDepartments) {
                stringBuilder.append(sub.toString()).append(",");
            }

            // Removes the comma after the last sub-department, so "[{x},{y}," becomes "[{x},{y}".
            // An empty list skips this, so the opening bracket is kept.
            String tempSubDepartments = stringBuilder.toString();
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(tempSubDepartments.substring(0, tempSubDepartments.length() - 1));
        }

        stringBuilder.append("]}");

        return stringBuilder.toString();
    }
}
