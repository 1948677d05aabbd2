package tr.com.galvidex.insectram.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sub-department: a Department built from a JSON object with only an id and a name.
 */
public final class SubDepartment extends Department
{
    private static final        String           TAG        = "SubDepartment";
    private                     int              parentId;


    /**
     * parentId is kept alongside the branch id passed to Department.
     */
    public SubDepartment(int branchId, int parentId)
    {
        super(branchId);
        this.parentId = parentId;
    }

    @Override
    public Department fromJson(JSONObject jsonObject)
    {
        // Delegates so that code working with a Department parses a sub-department with the same
        // call.
        return parseSubDepartment(jsonObject);
    }

    public SubDepartment parseSubDepartment(JSONObject jsonObject)
    {
        // A missing id or name is only logged, and this object is still returned with whatever
        // fields were set before the failure.
        try
        {
            // id is read before name, so a missing name still leaves the id set.
            this.id = jsonObject.getInt("id");
            this.name = jsonObject.getString("name");
        } catch (JSONException e)
        {
            Log.e(TAG, "Error while getting id or name " + e.getMessage());
        }
        return this;
    }

    @Override
    public List getSubDepartments()
    {
        // Returns whatever getChildren returns, which here is always null. Callers must check
        // for null before iterating.
        return getChildren();
    }

    public ArrayList<SubDepartment> getChildren()
    {
        return null;
    }
    @Override
    public String toString()
    {
        // The text looks like an object literal, but the keys are unquoted and the name is
        // inserted as it is, without escaping.
        return "{" +
                "id:" + id +
                ", name:\"" + name + "\"" +
                "}";
    }
}
