package tr.com.galvidex.insectram.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Department that is built from a branch JSON object with only an id and a name.
 */
public final class Branch2 extends Department
{
    private static final        String           TAG        = "Branch2";
    private                     int              parentId;


    public Branch2(int id, int parentId)
    {
        super(id);
        this.parentId = parentId;
    }

    @Override
    public Department fromJson(JSONObject jsonObject)
    {
        // Delegates so that code working with a Department parses a branch with the same call.
        return parseBranch(jsonObject);
    }

    public Branch2 parseBranch(JSONObject jsonObject)
    {
        // A missing id or name is only logged, and this object is still returned with whatever
        // fields were set before the failure.
        try
        {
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
        // Returns whatever getChildBranches returns, which here is always null. Callers must check
        // for null before iterating.
        return getChildBranches();
    }

    public ArrayList<Branch2> getChildBranches()
    {
        return null;
    }
    @Override
    public String toString()
    {
        return "{" +
                "id:" + id +
                ", name:\"" + name + "\"" +
                "}";
    }
}
