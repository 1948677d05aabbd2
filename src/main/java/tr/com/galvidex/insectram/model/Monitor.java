/*
 * Models one monitor within a work order, together with its list of MonitorData readings. The
 * monitor is read from the server's JSON and written back as text by toString. parseJson fills the
 * scalar fields, then builds one MonitorData per entry of the monitorData array. Each entry is
 * given this monitor's id and the work order id the monitor was built with. A replacement barcode
 * set through setNewBarcodeValue overwrites barcodeNo as well, so both the barcode getter and
 * toString show the new value.
 */
package tr.com.galvidex.insectram.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Monitor implements Serializable
{
    private static final String          TAG       = "Monitor";
    private              int             id;
    private              int             workOrderId;
    private              int             monitorNo;
    private              int             monitorType;
    private              String          barcodeNo;
    private              int             status    = 0;
    /**
     * Boxed so that a monitor that was never checked can hold null. parseJson reads it with
     * getLong, and hasCheckDate treats 0 or less as unset as well.
     */
    private              Long            checkDate;
    /**
     * Stays null until a replacement barcode is set. Until then, toString writes new_barcode_value
     * as the quoted text "null".
     */
    private              String          newBarcodeValue = null;
    private List<MonitorData> monitorData = new ArrayList<>();

    /**
     * This monitor's own id is set later by parseJson or setId.
     */
    public Monitor(int workOrderId)
    {
        this.workOrderId = workOrderId;
    }

    public Monitor parseJson(JSONObject jsonObject)
    {
        // The six scalar keys are read in order in one try block, so the first missing or mistyped
        // key stops the rest. For example, a missing monitortype keeps the id and monitorNo
        // already read, but leaves barcodeNo, checkDate and status at their earlier values.
        try
        {
            id = jsonObject.getInt("id");
            monitorNo = jsonObject.getInt("monitorno");
            monitorType = jsonObject.getInt("monitortype");
            barcodeNo = jsonObject.getString("barcodeno");
            checkDate = jsonObject.getLong("checkdate");
            status = jsonObject.getInt("monitorStatus");

        } catch (JSONException e)
        {
            Log.e(TAG, "Error while getting integers " + e.getMessage());
        }

        try
        {
            // Read in its own try so that missing readings do not stop the scalar fields. Entries
            // are appended to any readings already held. If id failed to parse above, the readings
            // get this monitor's earlier id, which is 0 for a fresh object.
            JSONArray jsonArray = jsonObject.getJSONArray("monitorData");
            for (int i = 0; i < jsonArray.length(); i++)
            {
                monitorData.add(new MonitorData(id, workOrderId).parseJson(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e)
        {
            Log.e(TAG, "Error while getting monitor datas " + e.getMessage());
        }
        return this;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setCheckDate(long checkDate)
    {
        this.checkDate = checkDate;
    }

    public void setNewBarcodeValue(String newBarcodeValue)
    {
        this.newBarcodeValue = newBarcodeValue;
        // barcodeNo is overwritten too, so the barcode read from the server is no longer held once
        // a new value is set.
        barcodeNo = newBarcodeValue;
    }

    public void setMonitorData(List<MonitorData> monitorData)
    {
        this.monitorData = monitorData;
    }

    /**
     * False when no check date was ever parsed or set.
     */
    public boolean hasCheckDate(){
        return checkDate != null && checkDate > 0;
    }

    public int getWorkOrderId()
    {
        return workOrderId;
    }

    public void setBarcodeNo(String barcodeNo)
    {
        this.barcodeNo = barcodeNo;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getStatus()
    {
        return status;
    }

    public void setMonitorNo(int monitorNo)
    {
        this.monitorNo = monitorNo;
    }

    public Long getCheckDate()
    {
        return checkDate;
    }

    public void setMonitorType(int monitorType)
    {
        this.monitorType = monitorType;
    }

    public String getBarcodeValue()
    {
        // Because setNewBarcodeValue also sets barcodeNo, both branches give the same text after
        // that call. They differ only when barcodeNo is changed afterwards through setBarcodeNo,
        // and then the new barcode value still wins.
        return newBarcodeValue == null ? barcodeNo : newBarcodeValue;
    }

    public String getMonitorLabel()
    {
        return "Monitor " + monitorNo;
    }

    public int getId()
    {
        return id;
    }

    public String getNewBarcodeValue()
    {
        return newBarcodeValue;
    }

    // True when any non-product entry has a value other than -1 or 0
    public boolean hasFailedMonitorData()
    {
        if (monitorData != null)
        {
            for (MonitorData data : monitorData)
            {
                if (data.isProduct()) continue;
                if (data.getValue() != -1 && data.getValue() != 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public int getMonitorType()
    {
        return monitorType;
    }

    public int getMonitorNo()
    {
        return monitorNo;
    }

    public List<MonitorData> getMonitorData()
    {
        return monitorData;
    }


    @Override public String toString()
    {
        // The id is written twice, once under id and once under monitorid.
        String monitorDesc ="{" +
                "id:" + id +
                ", monitorid:" + id +
                ", monitorno:" + monitorNo +
                ", monitortype:" + monitorType +
                ", barcodeno:\"" + barcodeNo + "\"" +
                ", checkdate:" + checkDate +
                ", monitorStatus:" + status +
                ", new_barcode_value:\"" + newBarcodeValue + "\"" +
                ", monitorData:[";

                if(monitorData != null)
                {
                    if(monitorData.size() != 0)
                    {
                        for(MonitorData data : monitorData)
                        {
                            monitorDesc += data.toString() + ",";
                        }
                        // Each reading is followed by a comma, and the last comma is cut off here,
                        // so two readings give [{...},{...}]. With no readings the brackets stay
                        // empty and nothing is cut.
                        monitorDesc = monitorDesc.substring(0, monitorDesc.length() - 1);
                    }
                }

                monitorDesc += "]}";

        return monitorDesc;
    }
}
