/*
 * Holds a user read from JSON, together with the firms and work orders that come with it.
 * parseJson reads the four identity fields and reports failure by returning null.
 * parseFirmsAndWorkOrders separately refills both lists from the Firms and Workorders arrays of a
 * JSON object, emptying them first. toString writes only the identity fields, not the lists.
 */
package tr.com.galvidex.insectram.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User implements Serializable
{
    private static final String TAG         = "User";
    private              int    id;
    private              String nameSurname;
    private              String auth;

    private              String      type;

    private List<Firm>      firms       = new ArrayList<>();
    private List<WorkOrder> workOrders  = new ArrayList<>();

    public int getId()
    {
        return id;
    }

    // Returns null when any of the required fields is missing
    public User parseJson(JSONObject jsonObject)
    {
        try
        {
            // Fields are set as they are read. On failure, the fields read before the bad key stay
            // set on this object even though null is returned.
            setId(jsonObject.getInt("id"));
            setNameSurname(jsonObject.getString("namesurname"));
            setAuth(jsonObject.getString("auth"));
            setType(jsonObject.getString("type"));

        } catch(JSONException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Json Error while parsing user.");
            return null;
        }
        return this;

    }



    public void setId(int id)
    {
        this.id = id;
    }

    public void setNameSurname(String nameSurname)
    {
        this.nameSurname = nameSurname;
    }

    public String getNameSurname()
    {
        return nameSurname == null ? "" : nameSurname;
    }

    public void parseFirmsAndWorkOrders(JSONObject jsonObject)
    {
        // Both lists are emptied first, so a second call replaces the earlier results rather than
        // adding to them.
        if(firms != null && firms.size() > 0)
        {
            firms.clear();
        }

        if(workOrders != null && workOrders.size() > 0)
        {
            workOrders.clear();
        }

        try
        {
            // Each array has its own try, so a missing Firms array leaves firms empty while work
            // orders are still read. If an entry fails partway through, the entries already added
            // are kept.
            JSONArray jsonArray = jsonObject.getJSONArray("Firms");
            for(int i = 0; i < jsonArray.length(); i++)
            {
                firms.add(new Firm().fromJson(jsonArray.getJSONObject(i)));
            }
        } catch(JSONException e)
        {
            Log.e(TAG, "Error while getting companyes " + e.getMessage());
        }

        try
        {
            JSONArray jsonArray = jsonObject.getJSONArray("Workorders");

            for(int i = 0; i < jsonArray.length(); i++)
            {
                workOrders.add(new WorkOrder().parseJson(jsonArray.getJSONObject(i)));
            }
        } catch(JSONException e)
        {
            Log.e(TAG, "Error while getting workorders " + e.getMessage());
        }
    }

    public void setAuth(String auth)
    {
        this.auth = auth;
    }

    public String getAuth()
    {
        // auth and nameSurname read as an empty string when unset, while type is returned as it is
        // and can be null.
        return auth == null ? "" : this.auth;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public List<Firm> getFirms()
    {
        return firms;
    }

    public List<WorkOrder> getWorkOrders()
    {
        return workOrders;
    }

    @Override public String toString()
    {
        return "{" +
                "id:" + id +
                ", namesurname:\"" + nameSurname + "\"" +
                ", auth:\"" + auth + "\"" +
                ", type:\"" + type + "\"" +
                "}";
    }
}
