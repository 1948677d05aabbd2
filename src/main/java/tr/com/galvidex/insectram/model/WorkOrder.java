/*
 * Models one work order from the server: its times and texts, an optional customer service report,
 * and the monitors to be checked, each with its own readings. parseJson fills these in four
 * independent steps, so a missing group of keys leaves only that group unset. toString writes the
 * whole tree back as text by calling toString on the report and on every monitor. Two work orders
 * are equal when their ids match, so lists and sets find an order by id alone.
 */
package tr.com.galvidex.insectram.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkOrder implements Serializable
{
    private static final String TAG        = "WorkOrder";
    private              int    id;
    private              int    status;
    private              String todo;
    private              String date;
    private              String startTime;
    private              String finishTime;
    private              String branchName;
    private              String clientName;
    private              String cantScanComment;
    private              String visitTypeName;
    private              int    branchId;
    /**
     * Stays null when the JSON has no customer_service_report object, and toString then leaves
     * that key out.
     */
    private ServiceReport        serviceReport = null;
    /**
     * Starts as an empty list, and parseJson appends to it.
     */
    private List<Monitor>        monitors      = new ArrayList<>();



    public int getId()
    {
        return id;
    }

    public WorkOrder parseJson(JSONObject jsonObject)
    {
        try
        {
            // The id is read first because the monitors built below take it as their work order
            // id. If it is missing, the monitors get this object's earlier id, which is 0 for a
            // fresh object.
            id = jsonObject.getInt("id");
            status = jsonObject.getInt("status");
            branchId = jsonObject.getInt("branchid");
        } catch (JSONException e)
        {
            Log.e(TAG, "Error while getting integers " + e.getMessage());
        }

        try
        {
            date = jsonObject.getString("date");
            startTime = jsonObject.getString("start_time");
            finishTime = jsonObject.getString("finish_time");
            todo = jsonObject.getString("todo");
            clientName = jsonObject.getString("clientname");

            branchName = jsonObject.getString("branchname");
            visitTypeName = jsonObject.getString("visittypename");
        } catch (JSONException e)
        {
            Log.e(TAG, "Error while getting strings " + e.getMessage());
        }

        try
        {
            JSONObject serviceReportJson = jsonObject.getJSONObject("customer_service_report");
            serviceReport = new ServiceReport().fromJson(serviceReportJson);
        } catch (JSONException e)
        {
            Log.e(TAG, "Error while parsing customer service report " + e.getMessage());
        }

        try
        {
            // Monitors are appended to the existing list, so parsing into an object that already
            // holds monitors adds to them.
            JSONArray monitorsJson = jsonObject.getJSONArray("workordermonitors");
            for (int i = 0; i < monitorsJson.length(); i++)
            {
                monitors.add(new Monitor(id).parseJson(monitorsJson.getJSONObject(i)));

            }
        } catch (JSONException e)
        {
            Log.e(TAG, "Error while getting monitors array " + e.getMessage());
        }
        return this;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public void setMonitors(List<Monitor> monitors) {

        // The existing list is refilled in place, so anyone holding the list from getMonitors sees
        // the new contents. The argument must not be null here, because addAll rejects null. A new
        // list is taken over only when the field is null.
        if(this.monitors != null)
        {
            this.monitors.clear();
            this.monitors.addAll(monitors);
        }

        else this.monitors = monitors;
    }

    public void setServiceReport(ServiceReport serviceReport) {

        this.serviceReport  = serviceReport;
    }

    public String getClientName()
    {
        return clientName;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setFinishTime(String finishTime)
    {
        this.finishTime = finishTime;
    }

    public int getStatus()
    {
        return status;
    }

    public void setCantScanComment(String cantScanComment)
    {
        this.cantScanComment = cantScanComment;
    }

    public void setBranchId(int branchId)
    {
        this.branchId = branchId;
    }

    public String getTodo()
    {
        return todo;
    }

    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }

    public String getDate()
    {
        return date;
    }

    public void setTodo(String todo)
    {
        this.todo = todo;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setDate(String date)
    {
        this.date = date;
    }


    public String getFinishTime()
    {
        return finishTime;
    }

    public void setBranchName(String branchName)
    {
        this.branchName = branchName;
    }

    public ServiceReport getServiceReport()
    {
        return serviceReport;
    }

    public void setVisitTypeName(String visitTypeName)
    {
        this.visitTypeName = visitTypeName;
    }

    public List<Monitor> getMonitors()
    {
        return monitors;
    }

    public String getBranchName()
    {
        return branchName;
    }

    /**
     * Gives the branch id as text, which is "0" for an order whose branchid was never read.
     */
    public String getBranchIdText()
    {
        return String.valueOf(branchId);
    }

    public String getVisitTypeName()
    {
        return visitTypeName;
    }

    public String getCantScanComment()
    {
        return cantScanComment;
    }

    public int getBranchId()
    {
        return branchId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof WorkOrder)) return false;

        WorkOrder other = (WorkOrder) o;

        // Only the id is compared, so two objects with different contents but the same id are
        // equal. hashCode returns the id to match.
        return getId() == other.getId();

    }

    @Override
    public int hashCode()
    {
        return getId();
    }


    @Override public String toString()
    {
        // Only cant_scan_comment is escaped with JSONObject.quote, which also turns null into the
        // quoted text "null". The other strings go between plain quotes as they are.
        String desc = "{" +
                "id:" + id +
                ", clientname:\"" + clientName + "\"" +
                ", status:" + status +
                ", todo:\"" + todo + "\"" +
                ", date:\"" + date + "\"" +
                ", start_time:\"" + startTime + "\"" +
                ", finish_time:\"" + finishTime + "\"" +
                ", branchname:\"" + branchName + "\"" +
                ", cant_scan_comment:" + JSONObject.quote(String.valueOf(cantScanComment)) +
                ", visittypename:\"" + visitTypeName + "\"" +
                ", branchid:" + branchId;


                // The report key is written only when a report is present, so the text has no such
                // key rather than a null value.
                if(serviceReport != null)
                    desc += ", customer_service_report:" + serviceReport.toString();

                desc += ", workordermonitors:[";

                if(monitors != null)
                {
                    if(monitors.size() != 0)
                    {
                        for(Monitor monitor : monitors)
                        {
                            desc += monitor.toString() + ",";
                        }
                        // Cuts the comma after the last monitor. With an empty or null list the
                        // brackets stay empty.
                        desc = desc.substring(0, desc.length() - 1);
                    }
                }

                desc += "]}";

        return desc;
    }
}
