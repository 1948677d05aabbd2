/*
 * Holds one insect report, either entered in the app or read back, and turns it into the text sent
 * for upload. Ids are kept as nullable Integers so that a missing one can be told apart. The int
 * getters map a missing id to 0, getLocalId maps it to -1, and toString writes it as the bare text
 * null. Text getters swap null or the literal text "null" for a fixed placeholder, while toString
 * sends the raw values. A value that comes back from the server as "null" therefore still reads as
 * missing here. The picture is held as a Bitmap and only turned into Base64 when asked for.
 */
package tr.com.galvidex.insectram.model;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.galvidex.insectram.util.BitmapCodec;

public final class InsectReport
{
    private   Integer   localId        = null;

    private   Integer   serverId        = null;

    /**
     * Stays null until set through its int setter. It is not part of the upload text, which writes
     * firmid as 0 instead.
     */
    private    Integer   companyId     = null;

    private   Integer   clientId      = null;
    private   Integer    departmentId    = null;
    private   Integer    subDepartmentId = null;

    private   Integer    type            = null;

    private   Integer    priority        = null;
    private   Integer   branchId        = null;
    private   String    definition      = null;
    private   String    suggestion      = null;
    private   String    date            = null;
    private   Bitmap    picture         = null;
    /**
     * The four names start as empty strings, not null, so their getters return an empty string
     * until a name is set. Only null or the text "null" gets the placeholder.
     */
    private   String    clientName      = "";
    private   String    branchName      = "";
    private   String    departmentName  = "";
    private   String    subDepartmentName = "";

    /**
     * Starts empty, so toString writes numberid as an empty quoted string until it is set.
     */
    private String numberId= "";

    private String closePictureBase64 = null;

    /**
     * Starts at 4 and, unlike the ids, has no null state. toString writes the value unchanged.
     */
    private int state = 4;
    /**
     * note and followUpDate are not part of the upload text built by toString. Their getters
     * return null when they are unset.
     */
    private String note = null;
    private String followUpDate = null;

    /**
     * An unset server id reads as 0, the same value the int id getters use for "not set".
     */
    public Integer getServerId()
    {
        if(serverId != null)
        return serverId;
        return 0;
    }

    public void setCompanyId(int companyId)
    {
        this.companyId = companyId;
    }

    public void setPicture(Bitmap picture)
    {
        this.picture = picture;
    }

    public void setServerId(Integer serverId)
    {
        this.serverId = serverId;
    }

    public void setNumberId(String numberId)
    {
        this.numberId = numberId;
    }

    /**
     * An unset company reads as 0, like the other int id getters, so callers cannot tell unset
     * from an explicit 0.
     */
    public int getCompanyId()
    {
        if(companyId == null)
        return 0;
        return companyId;
    }

    public void setBranchId(Integer branchId)
    {
        this.branchId = branchId;
    }

    public void setDefinition(String definition)
    {
        this.definition = definition;
    }

    /**
     * Several setters take a primitive int, which autoboxes into the Integer field. Once one of
     * them is called, that field cannot go back to null through it.
     */
    public void setClientId(int clientId)
    {
        this.clientId = clientId;
    }

    public int getClientId()
    {

        if(clientId == null)

            return 0;
        return clientId;
    }

    public void setLocalId(Integer localId)
    {
        this.localId = localId;
    }

    public void setSuggestion(String suggestion)
    {
        this.suggestion = suggestion;
    }

    public void setDepartmentId(int departmentId)
    {
        this.departmentId = departmentId;
    }

    public int getDepartmentId()
    {
        if(departmentId == null)
        return 0;
        return departmentId;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setSubDepartmentId(int subDepartmentId)
    {
        this.subDepartmentId = subDepartmentId;
    }

    public int getSubDepartmentId()
    {
        if(subDepartmentId == null)
        return 0;
        return subDepartmentId;
    }

    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {if(type == null)
        return 0;
        return type;
    }

    public void setBranchName(String branchName)
    {
        this.branchName = branchName;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int getPriority()
    {
        if(priority == null)
            return 0;
        return priority;
    }

    public void setDepartmentName(String departmentName)
    {
        this.departmentName = departmentName;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public Integer getBranchId()
    {
        // Maps null to 0 in one expression and returns a boxed Integer, like getServerId.
        return branchId == null ? 0 :branchId;
    }

    public void setSubDepartmentName(String subDepartmentName)
    {
        this.subDepartmentName = subDepartmentName;
    }

    public String getNumberId()
    {
        return numberId;
    }

    public void setClosePictureBase64(String closePictureBase64)
    {
        this.closePictureBase64 = closePictureBase64;
    }

    // Values that arrive as the text "null" from the server count as missing
    public String getDefinition()
    {
        return (definition != null && !definition.equals("null")) ? definition : "No Defination";
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getSuggestion()
    {


        return (suggestion != null && !suggestion.equals("null")) ? suggestion : "No Suggestion";
    }

    public void setFollowUpDate(String followUpDate)
    {
        this.followUpDate = followUpDate;
    }

    public String getDate()
    {
        return (date != null && !date.equals("null")) ? date : "No Date";
    }

    public Bitmap getPicture()
    {
        return this.picture;
    }

    public String getPictureBase64()
    {
        // Returns an empty string when there is no picture. Otherwise the Bitmap is encoded again
        // on every call, so callers that need the text more than once should keep the result.
        return picture != null ? BitmapCodec.encodeToBase64(picture) : "";
    }

    public Integer getLocalId()
    {
        // The local row id. Unlike the other ids, an unset one reads as -1.
        return localId == null ? -1 : localId;
    }

    public String getClientName()
    {
        return (clientName != null && !clientName.equals("null")) ? clientName : "No client";
    }

    public String getBranchName()
    {
        return (branchName != null && !branchName.equals("null")) ? branchName : "No branch";
    }

    public String getDepartmentName()
    {
        return (departmentName != null && !departmentName.equals("null")) ? departmentName : "No department";
    }
    public String getSubDepartmentName()
    {
        return (subDepartmentName != null && !subDepartmentName.equals("null")) ? subDepartmentName : "No subdepartment";
    }


    public String getNote()
    {
        return note;
    }

    /**
     * Builds the upload JSON by hand. Unset ids print as the text null, firmid is always written
     * as 0, and the typed text fields are quoted with escaping. The picture is encoded to Base64
     * on every call.
     */
    @Override public String toString()
    {return "{clientid:" + clientId +
            ", branchid:" + branchId +
            ", departmentid:" + departmentId +
            ", subdepartmentid:" + subDepartmentId +
            ", type:" + type +
            ", priority:" + priority +
            ", firmid:" + 0 +
            ", state:" + state +
            ", suggestion:" + JSONObject.quote(String.valueOf(suggestion)) +
            ", definition:" + JSONObject.quote(String.valueOf(definition)) +
            ", numberid:\"" + numberId + "\"" +
            ", date:\"" + date + "\"" +
            ", picture:\"" + (picture != null ? BitmapCodec.encodeToBase64(picture) : "") + "\"" +
            "}";
    }



    public int getState()
    {
        return state;
    }

    public String getFollowUpDate()
    {
        return followUpDate;
    }

    /**
     * A plain id and name pair read from one JSON object.
     */
    public static class IdName
    {
        private String name;
        private int    id;


        public String getName()
        {
            return name;
        }

        /**
         * Unlike the other parsers in these models, this does not catch JSONException. A missing
         * or non-numeric id, or a missing name, is thrown to the caller, and the id may already be
         * set when reading the name fails.
         */
        public IdName parseJson(JSONObject js) throws JSONException
        {
            this.id = js.getInt("id");
            this.name = js.getString("name");
            return this;
        }

        public int getId()
        {
            return id;
        }
    }
}
