/*
 * Holds one reading of a monitor: a titled entry tied to a pet id, with a current value and an old
 * value. parseJson fills it from one JSON object, and toString writes a reduced form back. The
 * monitor and work order ids come only from the constructor.
 */
package tr.com.galvidex.insectram.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class MonitorData implements Serializable
{
    private static final String TAG      = "MonitorData";
    private              int    id;
    private              int    workOrderId;
    private              int    monitorId;
    private              String title;
    private              int    petId;
    private              boolean petTypeFlag;
    /**
     * Both values default to -1, so a value that never arrived from the server stays -1.
     * Monitor.hasFailedMonitorData does not count -1.
     */
    private              int value         = -1;
    private              int oldValue      = -1;
    private              boolean product;

    public MonitorData(int monitorId, int workOrderId)
    {
        this.monitorId = monitorId;
        this.workOrderId = workOrderId;
    }

    public int getId()
    {
        return id;
    }

    public MonitorData parseJson(JSONObject jsonObject)
    {
        // The integer flags pettype and isproduct become booleans by comparing them with 1, so any
        // other number counts as false. The first missing key stops the rest of this block.
        try
        {
            id = jsonObject.getInt("id");
            title = jsonObject.getString("title");
            petId = jsonObject.getInt("petid");
            petTypeFlag = jsonObject.getInt("pettype") == 1;
            value = jsonObject.getInt("value");
            product = jsonObject.getInt("isproduct") == 1;
        } catch (JSONException e)
        {
            Log.e(TAG, "Error while getting values " + e.getMessage());
        }
        try
        {
            // oldvalue is read separately, so if it is absent it stays at -1 without affecting the
            // fields above.
            oldValue = jsonObject.getInt("oldvalue");
        } catch (JSONException e)
        {
            Log.e(TAG, "Error while getting old value " + e.getMessage());
        }
        return this;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setPetTypeFlag(boolean petTypeFlag)
    {
        this.petTypeFlag = petTypeFlag;
    }

    public int getWorkOrderId()
    {
        return workOrderId;
    }

    public void setProduct(boolean isProduct)
    {
        this.product = isProduct;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    /**
     * Widens the int monitor id to long.
     */
    public long getMonitorId()
    {
        return monitorId;
    }

    public void setPetId(int petId)
    {
        this.petId = petId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setOldValue(int oldValue)
    {
        this.oldValue = oldValue;
    }

    public boolean isPetTypeFlag()
    {
        return petTypeFlag;
    }

    public int getValue()
    {
        return value;
    }

    public int getOldValue()
    {
        return oldValue;
    }

    public int getPetId()
    {
        return petId;
    }

    public boolean isProduct()
    {
        return product;
    }

    @Override public String toString()
    {
        // Only id, title, petid, pettype, value and isproduct are written. oldValue and the two
        // parent ids are left out, and the booleans are written back as 1 or 0.
        return "{" +
                "id:" + id +
                ", title:\"" + title + "\"" +
                ", petid:" + petId +
                ", pettype:" + (petTypeFlag ? 1 : 0) +
                ", value:" + value +
                ", isproduct:" + (product ? 1 : 0) +
                "}";
    }
}
